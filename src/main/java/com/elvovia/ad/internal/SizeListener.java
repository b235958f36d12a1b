package com.elvovia.ad.internal;

public interface SizeListener {
    /**
     * Receives the new width and height after each size change.
     */
    void onSizeChanged2(int newwidth, int newheight);
}
