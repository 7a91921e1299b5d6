/*
 * Builds a color picker dialog from a wheel and a value slider, which both work on one
 * three-element HSV array that the dialog also holds. The wheel's callback makes the slider
 * re-read the dialog's array. The slider's callback stores its array back into the dialog and
 * repaints the dialog's background with that color. OK hands the array to the selection listener,
 * reset restores white in place, and the button listener decides what happens to the dialog
 * afterwards.
 */
package jp.co.evrerio.irodori.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.co.evrerio.irodori.R;

public class HSVColorPickerDialog extends AlertDialog {
	
	private OnDialogButtonClickListener onDialogClickListener;
	private HSVColorWheel colorWheel;
	private HSVValueSlider valueSlider;
	private final View v;
	private final OnHSVColorSelectedListener onHSVColorSelectedListener;
	/**
	 * Hue, saturation, value; {0, 0, 1} is white.
	 */
	float [] colorHsv = new float [] {0.f,0.f,1.f};
	
	public interface OnHSVColorSelectedListener {
		void selected(float [] colorHsv);
	}
	public interface OnDialogButtonClickListener {
		void onSetColor();
		void onCancel();
	}
	public interface OnColorSelectedListener {
		void colorSelected(float [] colorHsv);
	}


	public HSVColorPickerDialog(Context context, final OnHSVColorSelectedListener listener) {
		super(context);
		onHSVColorSelectedListener = listener;

		FrameLayout root = new FrameLayout(context);
		v = LayoutInflater.from(context).inflate(R.layout.view_hsv_color_picker, root, false);

		colorWheel = (HSVColorWheel) v.findViewById(R.id.color_wheel);
		// The wheel and slider receive this same array object, so a change made by either is seen
		// by the others without copying.
		colorWheel.colorHsv = colorHsv;
		valueSlider = (HSVValueSlider) v.findViewById(R.id.value_slider);
		valueSlider.colorHsv = colorHsv;
		valueSlider.colorWheel = colorWheel;
		ButtonView okButton = (ButtonView) v.findViewById(R.id.ok_button);
		ButtonView cancelButton = (ButtonView) v.findViewById(R.id.cancel_button);
		Button resetButton = (Button) v.findViewById(R.id.reset_button);


		okButton.setFirstTitle(context.getString(R.string.color_picker_ok));
		cancelButton.setFirstTitle(context.getString(R.string.common_cancel));
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onDialogClickListener != null) {
					// Both callbacks run only when a button listener has been set; without one, OK
					// does nothing.
					onHSVColorSelectedListener.selected(colorHsv);
					onDialogClickListener.onSetColor();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onDialogClickListener != null) {
					onDialogClickListener.onCancel();
				}
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Writing into the existing array, rather than replacing it, keeps it shared with
				// the wheel and slider.
				colorHsv[0] = 0.0f;
				colorHsv[1] = 0.0f;
				colorHsv[2] = 1.0f;
				colorWheel.setColor(colorHsv);
				valueSlider.setColor(colorHsv);
				v.setBackgroundColor(Color.HSVToColor(colorHsv));
			}
		});

		colorWheel.setListener(new OnColorSelectedListener() {
			public void colorSelected (float [] colorHsv) {
				valueSlider.setColor(HSVColorPickerDialog.this.colorHsv);
			}
		});
		colorWheel.setColor(colorHsv);
		// The slider's listener is not attached yet, so this call does not paint the background.
		valueSlider.setColor(colorHsv);
		valueSlider.setListener(new OnColorSelectedListener() {
			public void colorSelected (float [] colorHsv) {
				HSVColorPickerDialog.this.colorHsv = colorHsv;
				v.setBackgroundColor(Color.HSVToColor(HSVColorPickerDialog.this.colorHsv));
			}
		});
		root.addView(v);
		// Zero spacing on all four sides of the custom view.
		setView(root, 0, 0, 0, 0);
	}


	public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
		if (onDialogClickListener != null)
			onDialogClickListener = null;
		onDialogClickListener = listener;
	}

	/**
	 * A copy of the caller's array becomes the working color, so edits leave the caller's array
	 * as it was.
	 */
	public void setOnSelectedColor(float [] hsvColor) {
		// The slider keeps a reference to this copy through setColor, so its later edits land in
		// the copy.
		colorHsv = hsvColor.clone();
		colorWheel.setColor(colorHsv);
		valueSlider.setColor(colorHsv);
	}

}
