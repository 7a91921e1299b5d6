/*
 * Draws a stroked ring with a filled disc at its centre, both centred in the view, using either
 * solid colours or a linear or radial shader. Sizes come from constructor arguments, from XML
 * attributes converted from dp, or from the field defaults. init then sets the minimum size from
 * them. Each draw builds fresh paints from the current fields, so setters take effect on the next
 * draw, though only some of them request one through invalidate. reset clears both shaders and
 * both gradient flags and makes the fill transparent. Subclasses override init and onDraw and
 * reuse the paint getters.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.util.AttributeSet;
import android.view.View;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.LayoutUtility;

public class ColorCircleView extends View {
    /**
     * Kept for dp conversion in subclasses, and set by each constructor before init runs.
     */
    protected Context mContext;

    protected int circleRadius = 8;
    protected int strokeColor = 0x0000FFFF;
    protected int strokeWidth = 24;

    protected int fillColor = 0x0000FFFF;
    protected int circleGap = 8;

    protected boolean isLinearGradient = false;
    protected boolean isRadialGradient = false;
    protected LinearGradient linearGradient;
    protected RadialGradient radialGradient;

    public ColorCircleView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ColorCircleView(Context context, AttributeSet attr) {
        this(context, attr, 0);
        init();
    }

    /**
     * Values are taken as pixels with no dp scaling.
     */
    public ColorCircleView(Context context, int strokeColor, int strokeWidth,
                           int fillColor, int circleRadius, int circleGap) {
        super(context);
        mContext = context;

        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
        this.circleRadius = circleRadius;
        this.circleGap = circleGap;
        init();
    }

    /**
     * mContext is set before init, which subclasses use for dp conversion.
     */
    public ColorCircleView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        mContext = context;
        final TypedArray typedArray = context.obtainStyledAttributes(attr,
                R.styleable.ColorCircleView, style, 0);

        // The current field values act as defaults when an attribute is absent.
        strokeColor = typedArray.getColor(R.styleable.ColorCircleView_ccv_strokeColor, strokeColor);
        strokeWidth = typedArray.getDimensionPixelSize(R.styleable.ColorCircleView_ccv_strokeWidth, strokeWidth);
        fillColor = typedArray.getColor(R.styleable.ColorCircleView_ccv_fillColor, fillColor);
        circleRadius = typedArray.getDimensionPixelSize(R.styleable.ColorCircleView_ccv_radius, circleRadius);
        circleGap = typedArray.getDimensionPixelSize(R.styleable.ColorCircleView_ccv_gap, circleGap);

        // Recycled only after the last read, since a recycled array must not be used again.
        typedArray.recycle();

        // The values read above, or the defaults, are then treated as dp: a default radius of 8
        // becomes 16 px at 2x density.
        circleRadius = (int) (LayoutUtility.convertDpToPixel(circleRadius, mContext));
        strokeWidth = (int) (LayoutUtility.convertDpToPixel(strokeWidth, mContext));
        circleGap = (int) (LayoutUtility.convertDpToPixel(circleGap, mContext));

        init();
    }

    protected void init() {
        // With the defaults at 1x density this is 8*2+24 = 40 px; the stroke is centred on the
        // radius, so half its width lies outside the circle.
        setMinimumHeight(circleRadius * 2 + strokeWidth);
        setMinimumWidth(circleRadius * 2 + strokeWidth);
        setSaveEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        int x = w / 2;
        int y = h / 2;
        // Linear takes precedence when both gradient flags are set. The plain fill is drawn over
        // the gradient fill, so the gradient shows through only where fillColor is transparent, as
        // it is after reset.
        if (isLinearGradient) {
            canvas.drawCircle(x, y, circleRadius, getLinearGradientStroke());
            canvas.drawCircle(x, y, circleGap, getLinearGradientFill());
            canvas.drawCircle(x, y, circleGap, getFill());
        } else if (isRadialGradient) {
            canvas.drawCircle(x, y, circleRadius, getRadialGradientStroke());
            canvas.drawCircle(x, y, circleGap, getRadialGradientFill());
            canvas.drawCircle(x, y, circleGap, getFill());
        } else {
            // In the solid case the ring is drawn first and the disc of radius circleGap is
            // painted over its middle.
            canvas.drawCircle(x, y, circleRadius, getStroke());
            canvas.drawCircle(x, y, circleGap, getFill());
        }

    }

    protected Paint getStroke() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(strokeWidth);
        p.setColor(strokeColor);
        p.setStyle(Paint.Style.STROKE);

        return p;
    }

    protected Paint getFill() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(fillColor);
        p.setStyle(Paint.Style.FILL);

        return p;
    }

    /**
     * No redraw is requested here; the new radius is used from the next draw. None of the setters
     * recompute the minimum size set in init.
     */
    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        invalidate();
    }

    public int getCircleGap() {
        return circleGap;
    }

    public void setCircleGap(int circleGap) {
        this.circleGap = circleGap;
        invalidate();
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    /**
     * Passing true with a null shader draws the gradient paints without a shader, so they fall
     * back to the paint's default black colour; no redraw is requested here either.
     */
    public void setLinearGradient(boolean status, LinearGradient shader) {
        isLinearGradient = status;
        linearGradient = shader;
    }

    public Paint getLinearGradientStroke() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(strokeWidth);
        // The stroke width and shader are read at call time, so later setStrokeWidth or
        // setLinearGradient calls show up on the next draw.
        p.setShader(linearGradient);
        p.setStyle(Paint.Style.STROKE);

        return p;
    }

    public Paint getLinearGradientFill() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setShader(linearGradient);

        return p;
    }

    public void setRadialGradient(boolean status, RadialGradient radial) {
        isRadialGradient = status;
        radialGradient = radial;
    }

    public Paint getRadialGradientStroke() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(strokeWidth);
        p.setShader(radialGradient);
        p.setStyle(Paint.Style.STROKE);

        return p;
    }

    public Paint getRadialGradientFill() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setShader(radialGradient);

        return p;
    }

    public void reset() {
        // A transparent fill lets a gradient set afterwards show through the solid disc drawn on
        // top of it; stroke colour and sizes are kept.
        fillColor = Color.TRANSPARENT;

        linearGradient = null;
        radialGradient = null;

        isLinearGradient = false;
        isRadialGradient = false;
    }

}
