/*
 * Starts fire-and-forget property animations on views or on any object with matching setters. The
 * short translateX and alpha overloads fill in a 250 ms duration, no start delay and no listener,
 * then pass on to the longest overload of the same name. That overload builds an ObjectAnimator,
 * applies the optional listener and delay, and starts it at once. width instead drives a
 * ValueAnimator and writes each frame into the view's layout params. No animator is returned, so
 * callers can follow progress only through a listener.
 */
package jp.co.evrerio.irodori.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Reusable animation utility for light weight view objects
 */
public class AnimationHelper {

    public static void translateX(Object obj, int from, int to) {
        // For example translateX(v, 0, 100) slides v from 0 to 100 px over 250 ms with no delay.
        translateX(obj, 250, from, to);
    }

    public static void translateX(Object obj, int duration, int from, int to) {
        translateX(obj, duration, 0, from, to, null);
    }

    public static void translateX(Object obj, long delayTime, int from, int to,
                                  Animator.AnimatorListener listener) {
        translateX(obj, 250, delayTime, from, to, listener);
    }

    public static void translateX(Object obj, int duration, long delayTime, int from, int to,
                                  Animator.AnimatorListener listener) {
        // The property name is resolved on obj at runtime, so obj needs a setTranslationX(float)
        // setter; the int bounds widen to float.
        ObjectAnimator mAnimator = ObjectAnimator.ofFloat(obj, "translationX", from, to);

        if (listener != null) {
            mAnimator.addListener(listener);
        }

        mAnimator.setDuration(duration);
        // A zero or negative delay leaves the animator's default start delay in place.
        if (delayTime > 0) {
            mAnimator.setStartDelay(delayTime);
        }
        mAnimator.start();
    }

    public static void alpha(Object obj, float from, float to) {
        alpha(obj, 250, 0, from, to);
    }

    public static void alpha(Object obj, int duration, long delayTime, float from, float to) {
        ObjectAnimator mAnimator = ObjectAnimator.ofFloat(obj, "alpha", from, to);
        mAnimator.setDuration(duration);
        if (delayTime > 0) {
            mAnimator.setStartDelay(delayTime);
        }
        mAnimator.start();
    }

    public static void alpha(Object obj, int duration, long delayTime, float from, float to,
                             Animator.AnimatorListener listener) {
        ObjectAnimator mAnimator = ObjectAnimator.ofFloat(obj, "alpha", from, to);
        mAnimator.setDuration(duration);
        if (listener != null) {
            mAnimator.addListener(listener);
        }
        if (delayTime > 0) {
            mAnimator.setStartDelay(delayTime);
        }
        mAnimator.start();
    }

    /**
     * This helper method animates the width of a view
     * @param view
     * @param oldWidth
     * @param newWidth
     */
    public static void width(final View view, int oldWidth, int newWidth) {
        ValueAnimator anim = ValueAnimator.ofInt(oldWidth, newWidth);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // ofInt yields boxed Integer values, hence the cast; the view must already have
                // layout params, since they are read on every frame.
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = val;
                // Writing the params back is what makes the parent measure the view again with the
                // new width.
                view.setLayoutParams(layoutParams);
                view.requestLayout();
            }
        });
        anim.setDuration(250);
        anim.start();
    }

}
