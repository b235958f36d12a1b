/*
 * Immutable pixel geometry for an ad: the ad unit size, an area for the movie unit, the movie size
 * and a crop area, plus toString for logging. Nothing checks the values, so zero or negative sizes
 * pass through unchanged.
 */
package com.elvovia.ad.internal;

public class AdSizeInfo {
    public final SizePx adUnitSize;
    public final AreaPx movieUnitArea;
    public final SizePx movieSize;
    public final AreaPx cropArea;

    public AdSizeInfo(SizePx adUnitSize, AreaPx movieUnitArea, SizePx movieSize, AreaPx cropArea) {
        this.adUnitSize = adUnitSize;
        this.movieUnitArea = movieUnitArea;
        this.movieSize = movieSize;
        this.cropArea = cropArea;
    }

    @Override
    public String toString() {
        // The log labels differ from the field names (adUnitSizePx, cropAreaOfMoviePx), so search
        // logs by these labels rather than by field names.
        return "AdSizeInformation{" +
                "adUnitSizePx=" + adUnitSize +
                ", movieUnitAreaPx=" + movieUnitArea +
                ", movieSizePx=" + movieSize +
                ", cropAreaOfMoviePx=" + cropArea +
                '}';
    }

    /**
     * Holds width and height only, with no origin.
     */
    public static class SizePx {
        public final int width;
        public final int height;

        public SizePx(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "SizePx{" +
                    "width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    /**
     * A rectangle given by its x, y origin plus width and height, not by two corners. An area at
     * (10, 20) sized 300 by 200 ends at (310, 220).
     */
    public static class AreaPx {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        public AreaPx(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "AreaPx{" +
                    "x=" + x +
                    ", y=" + y +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }
}
