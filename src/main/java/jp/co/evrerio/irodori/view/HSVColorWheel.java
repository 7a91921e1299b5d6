package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.evrerio.irodori.helper.LayoutUtility;

/**
 * Wheel of the hue (angle) and the saturation (distance from the center) of the HSV. It is drawn
 * at the value (index 2) of colorHsv, and a touch writes indices 0 and 1 of colorHsv in place.
 */
public class HSVColorWheel extends View {

	private static final int [] HUE_COLORS = new int [] {
			Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };

	private Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ColorMatrix valueMatrix = new ColorMatrix();

	private HSVColorPickerDialog.OnColorSelectedListener listener;
	public float [] colorHsv = new float [] {0.f, 0.f, 1.f};

	private float centerX;
	private float centerY;
	private float radius;
	/**
	 * Space left around the wheel so the pointer at the rim is not cut off.
	 */
	private float pointerRadius;

	public HSVColorWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		pointerRadius = LayoutUtility.convertDpToPixel(8, context);
		pointerPaint.setStyle(Paint.Style.STROKE);
		pointerPaint.setStrokeWidth(LayoutUtility.convertDpToPixel(2, context));
		pointerPaint.setColor(Color.GRAY);
	}

	public HSVColorWheel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HSVColorWheel(Context context) {
		this(context, null);
	}

	public void setListener(HSVColorPickerDialog.OnColorSelectedListener listener) {
		this.listener = listener;
	}

	public void setColor(float [] hsvColor) {
		this.colorHsv = hsvColor;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w / 2f;
		centerY = h / 2f;
		radius = Math.max(Math.min(w, h) / 2f - pointerRadius, 1);
		// Full saturation on the rim, white in the center; the value is applied in onDraw.
		Shader hue = new SweepGradient(centerX, centerY, HUE_COLORS, null);
		Shader saturation = new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
		wheelPaint.setShader(new ComposeShader(hue, saturation, PorterDuff.Mode.SRC_OVER));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float value = colorHsv[2];
		valueMatrix.setScale(value, value, value, 1);
		wheelPaint.setColorFilter(new ColorMatrixColorFilter(valueMatrix));
		canvas.drawCircle(centerX, centerY, radius, wheelPaint);

		double angle = Math.toRadians(colorHsv[0]);
		float distance = colorHsv[1] * radius;
		canvas.drawCircle(centerX + (float) (Math.cos(angle) * distance),
				centerY + (float) (Math.sin(angle) * distance), pointerRadius - 2, pointerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE: {
				float dx = event.getX() - centerX;
				float dy = event.getY() - centerY;
				// Angles grow clockwise on screen, the same direction as the SweepGradient.
				float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
				colorHsv[0] = hue < 0 ? hue + 360 : hue;
				colorHsv[1] = Math.min((float) Math.hypot(dx, dy) / radius, 1.f);
				invalidate();
				if (listener != null) listener.colorSelected(colorHsv);
				return true;
			}
			default:
				return super.onTouchEvent(event);
		}
	}
}
