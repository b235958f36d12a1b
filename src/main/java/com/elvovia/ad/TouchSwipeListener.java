package com.elvovia.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutClick;

/**
 * Lets the target view be dragged or flung away, and forwards taps inside it.
 */
public class TouchSwipeListener implements View.OnTouchListener {

    // Cached ViewConfiguration and system-wide constant values
    public final int touchSlop;
    /**
     * Fling speeds are in pixels per second. The minimum is the platform's minimum times 16.
     */
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    public final long animDuration;

    public interface DismissCallback {
    }

    public interface SwipeCallback {
    }

    // Fixed properties
    public final Handler handler;
    public final View targetView;
    public final Object lock;

    @Nullable
    public final SwipeCallback swipeCallback;
    @Nullable
    public final DismissCallback dismissCallback;


    // Mutable properties
    public float downX; // holds X coordinate of finger press
    public float downY; // holds Y coordinate of finger press
    /**
     * With a slop of 8 and dx = 10, the view moves 2 px instead of jumping by the slop.
     */
    public int slopOffsetX; // touch slop subtracted from the X translation while dragging
    public int slopOffsetY; // touch slop subtracted from the Y translation while dragging
    public boolean isDragging; // track if in drag - moving finger across screen
    public VelocityTracker velocityTracker; // velocity tracker object
    public float translateX;
    public float translateY;

    public TouchSwipeListener(final View targetView, final Object lock, @Nullable final SwipeCallback swipeCallback,
                       @Nullable final DismissCallback dismissCallback) {

        final ViewConfiguration vc = ViewConfiguration.get(targetView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // A fling needs 16 times the platform's minimum speed.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animDuration = targetView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.targetView = targetView;
        // The lock argument is not stored.
        this.lock = null;
        this.swipeCallback = swipeCallback;
        this.dismissCallback = dismissCallback;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Collapses the target view's height after it was swiped away.
     */
    public static void finishSwipe(final TouchSwipeListener self) {
        if (self.dismissCallback != null) {
            final ViewGroup.LayoutParams lp = self.targetView.getLayoutParams();
            final int originalHeight = self.targetView.getHeight();

            // Slide animation
            ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(self.animDuration);

            animator.addListener(new FinishAnimationListener(self, lp, originalHeight));

            animator.addUpdateListener(new FinishUpdateListener(self, lp));
            animator.start();
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        try {
            //--- Translate the event by the current translation.
            event.offsetLocation(translateX, translateY);

            // Clamped to at least 1 so the half-size checks and the alpha divisions never divide
            // by zero for a view that has not been laid out yet.
            final int swipeWidth = Math.max(targetView.getWidth(), 1);
            final int swipeHeight = Math.max(targetView.getHeight(), 1);
            final int swipeOffset = touchSlop;
            boolean swipeHandled = false;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getRawX();
                    downY = event.getRawY();

                    // A velocity tracker only exists when swipe-to-dismiss is on. MOVE, UP and
                    // CANCEL all check for it.
                    if (dismissCallback != null) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    }

                    // DOWN is never consumed, so the view's own touch handling still sees it.
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    final float upX = event.getX();
                    final float upY = event.getY();
                    final float dx, dy;
                    boolean swiped = false;

                    if (dismissCallback != null && velocityTracker != null) {
                        dx = event.getRawX() - downX;
                        dy = event.getRawY() - downY;
                        velocityTracker.addMovement(event);
                        // Velocity in pixels per second.
                        velocityTracker.computeCurrentVelocity(1000);
                        final float velocityX = velocityTracker.getXVelocity();
                        final float velocityY = velocityTracker.getYVelocity();
                        final float absVelocityX = Math.abs(velocityX);
                        final float absVelocityY = Math.abs(velocityY);

                        // 1. detect swipe past half of the view while dragging
                        if (Math.abs(dx) > swipeWidth / 2 && isDragging) {
                            // half of the view
                            swiped = true;
                        }
                        if (Math.abs(dy) > swipeHeight / 2 && isDragging) {
                            // half of the view
                            swiped = true;
                        }
                        if (!swiped) {
                            // Either axis may be within the fling range, and only an active drag
                            // counts.
                            final boolean flingX = minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity;
                            final boolean flingY = minFlingVelocity <= absVelocityY && absVelocityY <= maxFlingVelocity;
                            if ((flingX || flingY) && isDragging) {
                                // 2. detect fling; the velocity must point the same way as the drag on an axis within the range.
                                swiped = (flingX && (velocityX < 0) == (dx < 0)) || (flingY && (velocityY < 0) == (dy < 0));
                            }
                        }
                        if (swiped) {
                            // move; dismiss after animation
                            targetView.animate()
                                    .translationX(dx * 2)
                                    .translationY(dy * 2)
                                    .alpha(0)
                                    .setDuration(this.animDuration)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(final Animator animation) {
                                            try {
                                                finishSwipe(TouchSwipeListener.this);
                                            } catch (Throwable e) {
                                                RemoteLogger.logThrowable(e);
                                            }
                                        }
                                    });
                            swipeHandled = true;  // Let's keep the event
                        } else if (isDragging) {
                            // move back after dragging
                            targetView.animate()
                                    .translationX(0)
                                    .translationY(0)
                                    .alpha(1)
                                    .setDuration(this.animDuration)
                                    .setListener(new SwipeEndListener(this));
                            swipeHandled = true;
                        }
                        // Recycled once per gesture. Nulling it below also stops later MOVE events
                        // from dragging.
                        velocityTracker.recycle();
                    }
                    velocityTracker = null; // Swipe logic is released from this point.

                    if (!swipeHandled && swipeCallback != null) {
                        // 3. otherwise handle a tap inside the view bounds.
                        if (-swipeOffset <= upX && upX <= swipeWidth + swipeOffset
                                && -swipeOffset <= upY && upY <= swipeHeight + swipeOffset) {
                            // The swipe callback must be a CustomLayoutTouchCallback. A wrong type
                            // is caught below and the event is not consumed.
                            final CustomLayoutTouchCallback t = (CustomLayoutTouchCallback) swipeCallback;
                            if (t.customLayout.layout != null) {
                                final AbstractAdView adView = t.customLayout.adView;
                                if (adView != null) {
                                    final int currentPosition = adView.getPlaybackPosition();

                                    final CustomLayoutClick click = t.customLayout.findTouchedClick(currentPosition, t.customLayout.layout.clicks, upX, upY);
                                    // A tap outside every click area goes to the end card, if there
                                    // is one.
                                    if (click == null) {
                                        if (t.customLayout.tapTarget != null) {
                                            ((BaseAdView) t.customLayout.tapTarget).onTapAction();
                                        }
                                    } else {
                                        t.clickListener.onAdClick(click, currentPosition);
                                    }
                                }
                            }
                            swipeHandled = true;
                        }
                    }
                    // The drag state is reset on both paths. The only difference is whether the
                    // event is reported as consumed.
                    if (swipeHandled) {
                        // reset the drag state
                        translateX = 0;
                        translateY = 0;
                        downX = 0;
                        downY = 0;
                        isDragging = false;
                        return true;
                    } else {
                        // reset the drag state
                        translateX = 0;
                        translateY = 0;
                        downX = 0;
                        downY = 0;
                        isDragging = false;
                        return false;
                    }
                }

                case MotionEvent.ACTION_MOVE: {
                    if (dismissCallback == null) {
                        // Without swipe-to-dismiss, moves are never consumed.
                        return false;
                    }

                    {
                        if (velocityTracker == null) {
                            return false;
                        }

                        final boolean weWereAlreadyDragging = isDragging;
                        velocityTracker.addMovement(event);
                        final float dx = event.getRawX() - downX;
                        final float dy = event.getRawY() - downY;

                        // 1. start dragging once the finger moved past the touch slop
                        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            isDragging = true;
                            // Remembers the direction in which the slop was crossed so the
                            // translation starts from zero; an axis still within the slop keeps
                            // its offset at its own movement, so it does not jump.
                            slopOffsetX = (int) Math.max(-touchSlop, Math.min(touchSlop, dx));
                            slopOffsetY = (int) Math.max(-touchSlop, Math.min(touchSlop, dy));
                            // Keeps the parent from taking over the gesture once a drag has
                            // started.
                            targetView.getParent().requestDisallowInterceptTouchEvent(true);

                            // 2. send a cancel event to the target view
                            final MotionEvent cancelEvent = MotionEvent.obtain(event);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                    (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                            // A cancel is sent to the view so that it drops any press or click it
                            // had started.
                            targetView.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();

                        }
                        if (isDragging) {
                            translateX = dx;
                            translateY = dy;
                            targetView.setTranslationX(dx - slopOffsetX);
                            targetView.setTranslationY(dy - slopOffsetY);

                            // fade screen smoothly.
                            final float transparencyFactorX = 1 - .5f * Math.abs(dx) / swipeWidth;
                            final float transparencyFactorY = 1 - .5f * Math.abs(dy) / swipeHeight;
                            final float transparencyFactor = Math.max(0, Math.min(1, transparencyFactorX)) * Math.max(0, Math.min(1, transparencyFactorY));
                            targetView.setAlpha(transparencyFactor);
                            if (!weWereAlreadyDragging) {
                                // If we were already dragging, then this wasn't the first motion event anymore, so don't post the runnable.
                                this.handler.post(new SafeRunnable() {
                                    @Override
                                    public void execute() {
                                        // remove the end cards' trigger views once dragging starts
                                        // The dismiss callback must be a BaseAdDismissCallback.
                                        // This runs on the main thread, outside the try block in
                                        // onTouch.
                                        final BaseAdDismissCallback t = (BaseAdDismissCallback) dismissCallback;
                                        if (t.controller.primaryView != null) {
                                            ViewUtils.removeViews(t.controller.primaryView.viewTriggers.keySet());
                                        }

                                        if (t.controller.secondaryView != null) {
                                            ViewUtils.removeViews(t.controller.secondaryView.viewTriggers.keySet());
                                        }
                                    }
                                });
                            }

                            // consume event.
                            return true;
                        }
                        // Moves within the touch slop are not consumed.
                        return false;
                    }
                }

                case MotionEvent.ACTION_CANCEL: {
                    if (dismissCallback == null) {
                        return false;
                    }

                    // Reset position to 0 and stop dragging.
                    {
                        if (velocityTracker == null) {
                            return false;
                        }
                        // Snaps the view back. DismissEndListener restores the end card views
                        // afterwards. The cancel itself is not consumed.
                        targetView.animate()
                                .translationX(0)
                                .translationY(0)
                                .alpha(1)
                                .setDuration(this.animDuration)
                                .setListener(new DismissEndListener(this));

                        velocityTracker.recycle();
                        velocityTracker = null;
                        translateX = 0;
                        translateY = 0;
                        downX = 0;
                        downY = 0;
                        isDragging = false;
                        return false;
                    }
                }

                default:
                    return false;
            }
            return false;
        } catch (Throwable e) {
            RemoteLogger.logThrowable(e);
            return false;
        }
    }
}
