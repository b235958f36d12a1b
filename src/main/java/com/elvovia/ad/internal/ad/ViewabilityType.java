package com.elvovia.ad.internal.ad;

/**
 * How long a cached ad may be shown again: as the server instructs, or only until its first
 * impression.
 */
public enum ViewabilityType {
    INSTRUCTURED_BY_SERVER,
    UNTIL_IMPRESSION
}
