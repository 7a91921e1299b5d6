package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/*
* This class describes the center circle used to display a color
 */
public class ColorGradientCircleView extends View {

    /**
     * Holds the size from the last onDraw only.
     */
    private int width, height;
    private Paint mPaint;


    /**
     * Each of the three constructors initializes the paint
     * @param context
     */
    public ColorGradientCircleView(Context context) {
        super(context);
        initiateView();
    }

    public ColorGradientCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initiateView();
    }

    public ColorGradientCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initiateView();
    }

    /**
     * Initializes the paint used to draw the circle
     */
    private void initiateView() {
        mPaint = new Paint();
        // make default color to black
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(1.0f);
        // FILL_AND_STROKE with a 1 px stroke extends the disc half a pixel past its radius.
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Draws a circle centred in the view with a radius of a third of its height
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getWidth();
        height = getHeight();

        // The radius follows the height only. Example: 90 px high gives radius 30, so a view
        // narrower than 60 px clips the sides.
        canvas.drawCircle(
                width / 2,
                height / 2,
                height / 3,
                mPaint);

    }

    /**
     * This method to set the color
     * @param color
     */
    public void setPaintColor(int color) {
        // Invalidates so the new colour shows on the next frame.
        mPaint.setColor(color);
        invalidate();
    }

}
