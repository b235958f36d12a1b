/*
 * The states LegacyAdController moves an ad through, each change made under its viewLock.
 */
package com.elvovia.ad;

/**
 * Life cycle of one ad: NOT_LOADED, LOADING, then LOADED or ERROR, and CLOSED at the end.
 */
public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    ERROR,
    CLOSED
}
