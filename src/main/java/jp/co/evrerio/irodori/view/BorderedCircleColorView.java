/*
 * Draws the same concentric circles as its parent view, but first paints a larger white disc
 * behind them as a border. Its init override enlarges the minimum size by 8 dp and also runs from
 * inside the parent constructors, so it relies on those constructors setting mContext before they
 * call init. init may run more than once per construction; it only sets values, so each repeat
 * gives the same result. Each draw branch keeps the parent's branch order and only adds the white
 * disc first.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import jp.co.evrerio.irodori.helper.LayoutUtility;

public class BorderedCircleColorView extends ColorCircleView {

    public BorderedCircleColorView(Context context) {
        super(context);
        init();
    }

    public BorderedCircleColorView(Context context, AttributeSet attr) {
        this(context, attr, 0);
        init();
    }

    public BorderedCircleColorView(Context context, int strokeColor, int strokeWidth,
                                   int fillColor, int circleRadius, int circleGap) {
        super(context, strokeColor, strokeWidth, fillColor, circleRadius, circleGap);
        init();
    }

    public BorderedCircleColorView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        init();
    }

    @Override
    protected void init() {
        // With radius 8 px, stroke 24 px and 8 dp equal to 16 px at 2x density, the minimum is
        // 8*2+24+16 = 56 px on each side.
        setMinimumHeight(circleRadius * 2
                + strokeWidth + (int) (LayoutUtility.convertDpToPixel(8, mContext)));

        setMinimumWidth(circleRadius * 2
                + strokeWidth + (int) (LayoutUtility.convertDpToPixel(8, mContext)));

        setSaveEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        int x = w / 2;
        int y = h / 2;
        if (isLinearGradient) {
            // The white disc has a radius of twice circleRadius plus 5 dp, so it reaches past the
            // ring drawn next and must come first to stay underneath it.
            canvas.drawCircle(x, y, circleRadius * 2
                    + ((int) (LayoutUtility.convertDpToPixel(5, mContext))),
                    getWhiteColor());
            canvas.drawCircle(x, y, circleRadius, getLinearGradientStroke());
            canvas.drawCircle(x, y, circleGap, getLinearGradientFill());
            canvas.drawCircle(x, y, circleGap, getFill());
        } else if (isRadialGradient) {
            canvas.drawCircle(x, y, circleRadius * 2
                    + ((int) (LayoutUtility.convertDpToPixel(5, mContext))),
                    getWhiteColor());
            canvas.drawCircle(x, y, circleRadius, getRadialGradientStroke());
            canvas.drawCircle(x, y, circleGap, getRadialGradientFill());
            canvas.drawCircle(x, y, circleGap, getFill());
        } else {
            canvas.drawCircle(x, y, circleRadius * 2
                    + ((int) (LayoutUtility.convertDpToPixel(5, mContext))),
                    getWhiteColor());
            canvas.drawCircle(x, y, circleRadius, getStroke());
            canvas.drawCircle(x, y, circleGap, getFill());
        }

    }

    public Paint getWhiteColor() {
        // A new paint is built on every draw rather than cached.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        p.setStyle(Paint.Style.FILL);

        return p;
    }
}
