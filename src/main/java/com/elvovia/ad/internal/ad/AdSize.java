/*
 * Describes an ad's pixel size and classifies it as one of eight fixed size types or FREE_SIZE;
 * fromDimensions and fromSizeType convert in both directions.
 */
package com.elvovia.ad.internal.ad;

public class AdSize {
    public enum SizeType {
        W320_H180(1),
        W640_H360(2),
        W300_H250(3),
        W600_H500(4),
        W180_H320(5),
        W360_H640(6),
        W250_H300(7),
        W500_H600(8),
        FREE_SIZE(9);

        SizeType(int value) {}
    }

    public final int width;
    public final int height;
    public final SizeType sizeType;

    /**
     * The type is always derived from the dimensions, so new AdSize(640, 360) has W640_H360.
     */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.sizeType = AdSize.fromDimensions(width, height);
    }

    /**
     * Reads the size from the constant's name: W640_H360 splits on the underscore into W640 and
     * H360, and dropping the first letter of each gives 640 and 360.
     */
    public static AdSize fromSizeType(SizeType sizeType) {
        // FREE_SIZE has no dimensions in its name, so it is rejected before parsing.
        if (sizeType == SizeType.FREE_SIZE) {
            throw new IllegalArgumentException("Require non-FREE_SIZE");
        }
        try {
            int width = Integer.parseInt(sizeType.toString().split("_")[0].substring(1));
            int height = Integer.parseInt(sizeType.toString().split("_")[1].substring(1));
            return new AdSize(width, height);
        } catch(Throwable e) {
            throw new IllegalArgumentException("Unexpected SizeType");
        }
    }

    /**
     * Only the eight exact pairs map to a fixed type, and order matters: 180 by 320 is W180_H320,
     * while 321 by 180 falls to FREE_SIZE.
     */
    public static SizeType fromDimensions(int width, int height) {
        if (width == 320 && height == 180) {
            return SizeType.W320_H180;
        }
        if (width == 640 && height == 360) {
            return SizeType.W640_H360;
        }
        if (width == 300 && height == 250) {
            return SizeType.W300_H250;
        }
        if (width == 600 && height == 500) {
            return SizeType.W600_H500;
        }
        if (width == 180 && height == 320) {
            return SizeType.W180_H320;
        }
        if (width == 360 && height == 640) {
            return SizeType.W360_H640;
        }
        if (width == 250 && height == 300) {
            return SizeType.W250_H300;
        }
        if (width == 500 && height == 600) {
            return SizeType.W500_H600;
        }
        return SizeType.FREE_SIZE;
    }
}
