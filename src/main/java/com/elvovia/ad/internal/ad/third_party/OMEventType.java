/*
 * Holds a single event kind, verificationNotExecuted, written in lower camel case like the other
 * OM enums.
 */
package com.elvovia.ad.internal.ad.third_party;

/**
 * Event of a verification's tracking URL. verificationNotExecuted URLs are fired with the reason
 * when the verification could not run.
 */
public enum OMEventType {
    verificationNotExecuted
}
