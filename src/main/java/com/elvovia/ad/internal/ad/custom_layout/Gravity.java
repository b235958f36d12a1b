/*
 * Three alignments that carry no data beyond their name and ordinal.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/**
 * Horizontal alignment of a text object.
 */
public enum Gravity {
    LEFT,
    CENTER,
    RIGHT
}
