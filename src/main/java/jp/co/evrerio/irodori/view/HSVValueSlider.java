/*
 * Draws a rounded vertical bar shaded from white at the top to black at the bottom, with a gray
 * circle marking the current value, the third element of the HSV array it shares with its caller.
 * setColor and onSizeChanged turn the value into a y position. A touch or drag turns a y position
 * back into a value, writes it into the array in place and reports it. Geometry exists only after
 * onSizeChanged, and the marker is drawn only inside onDraw.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import jp.co.evrerio.irodori.helper.LayoutUtility;

/**
 * Map of the value of the HSV.
 */
public class HSVValueSlider extends View {

	private Paint barPaint = new Paint();
	private Paint barCirclePaint = new Paint();

	public HSVColorWheel colorWheel;
	
	private HSVColorPickerDialog.OnColorSelectedListener listener;
	/**
	 * setColor replaces this with the caller's array rather than copying it, so touch edits land
	 * in the caller's array.
	 */
	public float [] colorHsv = new float [3];
	
	private int [] pixels; // One column of pixels.
	private Canvas mCanvas;
	
	private RectF rectF;

	private float pointerStrokeWidth;
	private Rect dstRect;
	private int valueSliderLeft = 15;
	private int valueSliderTop = 50;
	private float tapPointY;
	private LinearGradient linearGradient;

	private float roundRectWidth;
	private int w;

	public HSVValueSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		pointerStrokeWidth = LayoutUtility.convertDpToPixel(2, context);
		barCirclePaint.setAntiAlias(true);
		barCirclePaint.setStyle(Paint.Style.STROKE);
		barCirclePaint.setStrokeWidth(pointerStrokeWidth);
		barCirclePaint.setColor(Color.GRAY);

		roundRectWidth = LayoutUtility.convertDpToPixel(15, context);
		valueSliderLeft = (int) LayoutUtility.convertDpToPixel(8, context);
		valueSliderTop = (int) LayoutUtility.convertDpToPixel(25, context);

	}

	public HSVValueSlider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HSVValueSlider(Context context) {
		this(context, null);
	}
	
	public void setListener(HSVColorPickerDialog.OnColorSelectedListener listener) {
		this.listener = listener;
	}
	
	public void setColor(float [] hsvColor) {
		this.colorHsv = hsvColor;
		if (dstRect != null) {
			// Value 1 maps to the bar's top and 0 to its last pixel row. With top 25 and bottom
			// 375, value 0.5 gives 25 + 349 × 0.5 = 199.5. Before layout, onSizeChanged computes
			// the position instead.
			tapPointY = valueSliderTop + (dstRect.bottom - 1 - valueSliderTop) * (1.0f - colorHsv[2]);
		}
		Log.d("slider tap value ", "Value " + tapPointY);
		invalidate();
		if (listener != null) listener.colorSelected(colorHsv);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		mCanvas = canvas;
		barPaint.setAntiAlias(true);
		barPaint.setShader(linearGradient);
		canvas.drawRoundRect(rectF, roundRectWidth, roundRectWidth, barPaint);
		drawCircleOnTouch(rectF.height()/2, tapPointY);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		this.w=w;

		dstRect = new Rect(valueSliderLeft, valueSliderTop, w - valueSliderLeft, h - valueSliderTop);
		rectF = new RectF(dstRect);
		pixels = new int [h];
		linearGradient = new LinearGradient(0,0,0, getHeight(), Color.WHITE, Color.BLACK, Shader.TileMode.MIRROR);
		tapPointY = valueSliderTop + (dstRect.bottom - 1 - valueSliderTop) * (1.0f - colorHsv[2]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE: {
				int h = dstRect.bottom;
				// The touch is clamped to the bar, so dragging past either end pins the value.
				tapPointY = Math.max(valueSliderTop, Math.min(dstRect.bottom - 1, (int) event.getY()));
				float offsetFromTop = tapPointY - valueSliderTop;
				float barSpan = h - valueSliderTop;
				// The value has a floor of 0.03. With top 25 and bottom 375, a touch at 374 gives
				// 1 − 349/350 ≈ 0.003, which is raised to 0.03.
				float value = Math.max(1.0f - offsetFromTop / barSpan, 0.03f);
				// An unchanged value skips the redraw and the callback.
				if (colorHsv[2] != value) {
					colorHsv[2] = value;
					if (listener != null) {
						colorWheel.invalidate();
						listener.colorSelected(colorHsv);
					}
					invalidate();
				}
				ret = true;
				break;
			}
			default:
				ret = super.onTouchEvent(event);
		}
		return ret;
	}

	public void drawCircleOnTouch(float x, float y) {
		// Uses mCanvas from onDraw, so it works only during a draw. x is not used: the circle is
		// centered at half the width, with radius w/2 − 2.
		mCanvas.drawCircle(w/2, y, w/2 -2, barCirclePaint);
	}
}
