/*
 * A time t is inside when start <= t < end, e.g. start 100 and end 200 hold 199 but not 200.
 */
package com.elvovia.ad.internal.ad;

/**
 * A period in which the ad may be delivered, from start (inclusive) to end (exclusive), both in
 * epoch milliseconds.
 */
public class DeliveryPeriod {
    public final long start;
    public final long end;

    public DeliveryPeriod(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
