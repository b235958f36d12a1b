/*
 * Eight object kinds, matching the payload fields of CustomLayoutObject one to one; HTML pairs
 * with the html field.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * Kind of a layout object; it tells which payload of CustomLayoutObject is set.
 */
public enum CustomLayoutObjectType {
    IMAGE,
    MOVIE,
    TEXT,
    COUNTCIRCLE,
    ANIMATED_IMAGE,
    IMAGE_SPLIT,
    HTML,
    IMAGELIST
}
