/*
 * Cross-fades the container's background from its current color to a new one, using two stacked
 * views. performAnimation paints the behind view in the new color, fades the front view out and
 * the behind view in, and on completion moves the new color to the front view and restores both
 * alpha values. Between animations the front view therefore always holds the current color, and
 * setInitBackgroundColor sets that first color.
 */
package jp.co.evrerio.irodori.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.evrerio.irodori.R;

public class PagerBackgroundLayout extends FrameLayout {
    private View frontBackgroundView;
    private View behindBackgroundView;

    public PagerBackgroundLayout(Context context) {
        this(context, null, 0);
    }

    public PagerBackgroundLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PagerBackgroundLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        final View v = LayoutInflater.from(context)
                .inflate(R.layout.view_pager_container_layout, this);
        frontBackgroundView = v.findViewById(R.id.background_view_front);
        behindBackgroundView = v.findViewById(R.id.background_view_behind);
    }

    public void setInitBackgroundColor(int color) {
        frontBackgroundView.setBackgroundColor(color);
    }

    public void performAnimation(final int afterColor) {
        // The behind view gets the target color before it starts fading in, so the new color
        // appears gradually under the fading front view.
        behindBackgroundView.setBackgroundColor(afterColor);
        // The front view goes from alpha 1 to 0 while the behind view goes from 0 to 1.
        AnimationHelper.alpha(frontBackgroundView, 300, 0, 1.0f, 0.0f);
        AnimationHelper.alpha(behindBackgroundView, 300, 0, 0.0f, 1.0f, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The front view takes the final color at full opacity and the behind view turns
                // transparent. This restores the starting arrangement, so the next call fades from
                // this color.
                frontBackgroundView.setBackgroundColor(afterColor);
                frontBackgroundView.setAlpha(1.0f);
                behindBackgroundView.setAlpha(0.0f);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }
}
