/*
 * Four readiness steps whose int values run from 1 to 4 in declaration order.
 */
package com.elvovia.ad.internal;

/**
 * 広告の表示準備状態を表す。
 */
public enum ReadinessLevel {
    NEVER(1),
    INSUFFICIENT(2),
    ENOUGH(3),
    COMPLETE(4);

    public final int value;

    ReadinessLevel(int value) {
        this.value = value;
    }
}
