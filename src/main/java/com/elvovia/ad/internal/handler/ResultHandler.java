/*
 * A one-method callback, generic in the type of value it receives.
 */
package com.elvovia.ad.internal.handler;

/**
 * A step run on a handler with the value its runner hands over (the player's segment or the data
 * manager's request).
 */
public interface ResultHandler<T> {
    void onResult(T result);
}
