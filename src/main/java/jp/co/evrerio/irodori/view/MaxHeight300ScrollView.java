/*
 * Keeps a ScrollView no taller than 300dp. Every measure pass replaces the parent's height
 * constraint with an AT_MOST limit of 300dp in pixels, so shorter content wraps and longer content
 * scrolls.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

public class MaxHeight300ScrollView extends ScrollView {

    public MaxHeight300ScrollView(Context context) {
        this(context, null);
    }

    public MaxHeight300ScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeight300ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        // The cast truncates; at density 2.0 the limit is 600 pixels.
        int pixel = (int) scale;
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(pixel, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }
}
