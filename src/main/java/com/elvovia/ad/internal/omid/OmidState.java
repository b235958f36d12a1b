/*
 * Plain constants with no data; their declaration order fixes each ordinal().
 */
package com.elvovia.ad.internal.omid;

/**
 * State of the OMID SDK as OmidManager sees it. NO_SDK when reflection found no SDK; otherwise
 * INACTIVE until a media config enables it, then ACTIVE, or ERROR when activation failed.
 */
public enum OmidState {
    NO_SDK,
    INACTIVE,
    ACTIVE,
    ERROR
}
