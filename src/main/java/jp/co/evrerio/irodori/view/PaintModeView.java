/*
 * A label for the current paint mode, with a title line and a secondary mode text. setMode shows
 * the view only for ERASER or SPOT and hides it for every other mode. Outside the Google Play
 * flavor the secondary text is always shown. In that flavor it is shown only when the default
 * language is Japanese.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.PaintMode;

public class PaintModeView extends LinearLayout {
    private TextView titleTextView;

    private TextView modeTextView;

    private Context context;

    public PaintModeView(Context context) {
        this(context, null);
    }

    public PaintModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaintModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        final View v = LayoutInflater.from(context).inflate(R.layout.view_painting_mode, this);
        titleTextView = (TextView)v.findViewById(R.id.mode_title);
        modeTextView = (TextView)v.findViewById(R.id.mode_text);

        if (Constants.isThisGooglePlayFlavor()) {
            modeTextView.setVisibility(Constants.isDefaultLanguageJapanese() ? VISIBLE : GONE);
        } else {
            modeTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * Any other value, including null, falls to the last branch. It hides the whole view and
     * resets the title to "--".
     */
    public void setMode(PaintMode paintMode) {
        if (paintMode == PaintMode.ERASER) {
            setVisibility(VISIBLE);
            titleTextView.setText(context.getString(R.string.paint_mode_eraser));
        } else if (paintMode == PaintMode.SPOT) {
            setVisibility(VISIBLE);
            titleTextView.setText(context.getString(R.string.paint_mode_spot));
        } else {
            setVisibility(GONE);
            titleTextView.setText("--");
        }
    }
}
