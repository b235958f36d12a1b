/*
 * Tells whether the Moat library is present and, if it is, whether it is turned on.
 */
package com.elvovia.ad.internal.moat;

/**
 * Status of the Moat integration. UNSPECIFIED until MoatSdk.initialize has run.
 */
public enum MoatState {
    UNSPECIFIED,
    NO_MOAT_SDK,
    EXISTS_BUT_DISABLED,
    EXISTS_AND_ENABLED
}
