package com.elvovia.ad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutObjectAnimatedImage;

/**
 * Cycles through the images of an animated image in the target {@link FrameLayout}.
 * <p>
 * Each run shows the next image and schedules the following frame on the parent's handler,
 * until the last image has been shown and the animation does not repeat.
 */
public class SlideshowAnimator extends SafeRunnable {
    /**
     * The animator is tied to one container for its whole life. The image views are built lazily
     * and cached per index, so a repeating slideshow reuses the same views.
     */
    final public CustomLayout parentView;
    final public CustomLayoutObjectAnimatedImage slideshowData;
    final public ImageView[] imageViews;
    public int currentIndex;
    final public FrameLayout container;

    public SlideshowAnimator(CustomLayout parentView, CustomLayoutObjectAnimatedImage slideshowData,
                      FrameLayout container) {
        this.parentView = parentView;
        this.slideshowData = slideshowData;
        this.container = container;
        // Its length is fixed here, and currentIndex never goes past the last slot because it is
        // wrapped or stops below.
        this.imageViews = new ImageView[slideshowData.images.size()];
        this.currentIndex = 0;
    }

    /**
     * Shows the current frame and registers itself for the next one.
     */
    @Override
    public void execute() {
        ImageView currentImage = imageViews[currentIndex];
        if (currentImage == null) {
            if (slideshowData.images.size() > currentIndex) {
                Resource resource = slideshowData.images.get(currentIndex);
                imageViews[currentIndex] = parentView.loadedAd.cacheSession.createView(parentView.context, resource);
                currentImage = imageViews[currentIndex];
            }
        }
        // Remove the previous frame. An ImageView instance can have only one parent at a time.
        for(int i = 0; i < container.getChildCount(); i++) {
            View childView = container.getChildAt(i);
            ViewUtils.removeFromParent(childView);
        }
        // The image is added without checking it, so a null view at this index reaches addView.
        container.addView(currentImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // go to the next frame.
        currentIndex++;
        // For example, with 3 images shown once, the frame at index 2 sets currentIndex to 3, no
        // more frames are posted, and the last image stays visible. A repeating slideshow wraps to
        // index 0 and keeps going.
        if (currentIndex >= slideshowData.images.size()) {
            if (slideshowData.repeated) {
                currentIndex = 0;
            }
        }
        if (currentIndex < slideshowData.images.size()) {
            // animation is not completed. register next callback.
            parentView.handler.postDelayed(this, slideshowData.periodMs);
        }
    }
}
