/*
 * The painting toolbar with favourite, help and color-mode buttons. Favourite and color-mode taps
 * go through the fixed fields onFavouriteClick and onColorModeClick. These forward to listeners
 * stored by the setters, so the listeners can be set or replaced at any time without rebinding.
 * The help button forwards to an OnSketchMenuViewItemClickListener, or is hidden. It is hidden in
 * the Google Play flavor unless the default language is Japanese. The toggle methods dim a button
 * to half alpha when its status is false.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.Constants;

public class SketchMenuView extends LinearLayout {

    private LinearLayout addSketchToFavouriteButton;
    private LinearLayout paintSketchHelpButton;
    private LinearLayout colorModeButton;

    private Context context;
    private OnSketchMenuViewItemClickListener mListener;
    /**
     * Read at tap time by onFavouriteClick; null means favourite taps do nothing.
     */
    private View.OnClickListener onFavouriteButtonClickListener;
    /**
     * Read at tap time by onColorModeClick; null means color-mode taps do nothing.
     */
    private View.OnClickListener onColorModeClickListener;


    /**
     * Built from code, the view inflates the same buttons as from a layout.
     */
    public SketchMenuView(Context context) {
        this(context, null);
    }

    public SketchMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context  = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_painting_toolbar,this);
        // Outside the Google Play flavor the help button is always shown.
        if (Constants.isThisGooglePlayFlavor()) {
            init(view, Constants.isDefaultLanguageJapanese());
        } else {
            init(view, true);
        }

    }


    /**
     * The layout must contain the favourite_section, sketch_paint_help and color_mode_section ids,
     * each a LinearLayout.
     */
    public void init(View view, boolean showHelpButton) {
        addSketchToFavouriteButton = (LinearLayout) view.findViewById(R.id.favourite_section);
        paintSketchHelpButton = (LinearLayout)view.findViewById(R.id.sketch_paint_help);
        colorModeButton = (LinearLayout) view.findViewById(R.id.color_mode_section);

        // Field initializers run before the constructor body calls init, so onFavouriteClick and
        // onColorModeClick are already set here.
        addSketchToFavouriteButton.setOnClickListener(onFavouriteClick);
        colorModeButton.setOnClickListener(onColorModeClick);

        if (showHelpButton) {
            paintSketchHelpButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null)
                        mListener.onSketchPaintHelp();
                }
            });
        } else {
            // When hidden, the help button gets no click listener, so onSketchPaintHelp is never
            // called.
            paintSketchHelpButton.setVisibility(GONE);
        }
    }

    /**
     * Replaces any earlier listener; only the latest one receives help taps.
     */
    public void setOnMenuViewItemClickListener(OnSketchMenuViewItemClickListener listener) {
        if (mListener != null)
            mListener = null;
        mListener = listener;

    }

    public void setOnFavouriteButtonClickListener(View.OnClickListener listener) {
        onFavouriteButtonClickListener  = listener;
    }

    public void toggleFavouriteButton(boolean status) {
        // For example, status false gives 0.5 alpha, but the button stays clickable.
        float alpha = status ? 1.0f : 0.5f;
        addSketchToFavouriteButton.setAlpha(alpha);
    }

    public void setOnColorModeClickListener(View.OnClickListener listener) {
        onColorModeClickListener = listener;
    }

    public void toggleColorModeButton(boolean status) {
        float alpha = status ? 1.0f : 0.5f;
        colorModeButton.setAlpha(alpha);
        // The selected state is set along with the alpha, so state-based drawables in the layout
        // can follow it.
        colorModeButton.setSelected(status);

    }

    /**
     * Stays bound to the button for the view's lifetime and forwards the tap to whichever listener
     * is stored at that moment.
     */
    public View.OnClickListener onFavouriteClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onFavouriteButtonClickListener != null){
                    onFavouriteButtonClickListener.onClick(view);
            }

        }
    };

    /**
     * Like onFavouriteClick, but it forwards to onColorModeClickListener.
     */
    public View.OnClickListener onColorModeClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onColorModeClickListener != null) {
                onColorModeClickListener.onClick(view);
            }
        }
    };



    public interface OnSketchMenuViewItemClickListener{
        void onSketchPaintHelp();

    }

}
