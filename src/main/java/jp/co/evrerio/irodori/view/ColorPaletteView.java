/*
 * A drawing toolbar that loads a palette's colors from the database and hands them to a ViewPager
 * adapter, which shows them once per ColorMode. It routes clicks from the palette, eraser, spot
 * picker, undo/redo and color buttons to one ColorPaletteButtonClickListener. Eraser and spot
 * modes live in each button's selected flag, and alpha shows the state; several clicks clear one
 * mode or the other. whichButton holds the last pressed color button, so
 * updateHSVColorOnPaletteButton and getCurrentRawColor act on it, and setPaletteId swaps the whole
 * color list and resets it to 0.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.ColorPagerRecyclerAdapter;
import jp.co.evrerio.irodori.helper.CircleColorHelper;
import jp.co.evrerio.irodori.helper.ColorMode;
import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.mirezo.ezsql.Connection;

public class ColorPaletteView extends RelativeLayout {

    private View mView;
    private Context mContext;
    private ImageView eraserButton;
    private ImageView selectPalette;
    private ViewPager colorAndGradientPager;
    private RadioGroup indicator;
    private ImageView undoRedo;
    /**
     * Palette loaded by initView; the default 1 is used at construction, before any setPaletteId
     * call can run.
     */
    private long paletteId = 1L;

    //to store palettes
    private ArrayList<CircleColor> dbColors;

    //listener
    private ColorPaletteButtonClickListener mListener;
    private ImageView spotColorPicker;
    private ColorPagerRecyclerAdapter pagerAdapter;

    /**
     * Index into dbColors of the last pressed color button, set by single and double clicks and
     * reset to 0 by setPaletteId.
     */
    private int whichButton;

    /**
     * Optional outside handler for the spot picker, set through setSpotColorOnClickListener; it
     * may stay null.
     */
    private View.OnClickListener spotColorOnClick;
    /**
     * Runs the outside handler first, then turns the eraser off; it does not select the spot
     * picker itself, which is left to toggleSpotPicker.
     */
    private View.OnClickListener spotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (spotColorOnClick != null) {
                spotColorOnClick.onClick(v);
            }
            eraserButton.setSelected(false);
            toggleEraserButton(false);
        }
    };

    public long getPaletteId() {
        return paletteId;
    }
    /**
     * Only the two-argument constructor inflates the layout and loads colors; after this one the
     * child views, pagerAdapter and dbColors are null.
     */
    public ColorPaletteView(Context context) {
        super(context, null);
    }

    public ColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // With this view as root and attach on, inflate adds the layout's children here and
        // returns this view, so mView is this view itself.
        mView = LayoutInflater.from(context).inflate(R.layout.view_color_palette, this);
        initView(mView);
    }


    private void initView(View view) {
        eraserButton = (ImageView) view.findViewById(R.id.icon_eraser);
        spotColorPicker = (ImageView) view.findViewById(R.id.color_picker_pen);
        selectPalette = (ImageView) view.findViewById(R.id.icon_palette);
        colorAndGradientPager = (ViewPager) view.findViewById(R.id.color_palette_viewpager);
        indicator = (RadioGroup) view.findViewById(R.id.indicator_container);
        undoRedo = (ImageView) view.findViewById(R.id.undo_redo);

        // Colors must be loaded before the adapter is built; a null or empty result aborts
        // construction with a RuntimeException naming the palette id.
        dbColors = new CircleColor(Connection.getInstance()).getColors(paletteId, "ASC");
        if (dbColors == null || dbColors.size() == 0 ) {
            throw new RuntimeException("Palette id(" + paletteId + ") is not exists.");
        }
        // The spot picker is shown and enabled only for palettes the helper reports as
        // customizable.
        enableSpotPicker(CircleColorHelper.isPaletteCustomizable(paletteId));
        /*
         * color and gradient viewpager
         */
        ArrayList<ColorMode> mode = new ArrayList<>(Arrays.asList(ColorMode.values()));
        // One pager page per ColorMode value, all drawing from the same dbColors list.
        pagerAdapter = new ColorPagerRecyclerAdapter(mContext, mode, dbColors);
        colorAndGradientPager.setAdapter(pagerAdapter);
        colorAndGradientPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                switchIndicator(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        //palette button
        selectPalette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSelectPaletteClick();
                }
                // Opening the palette chooser leaves spot mode but keeps the eraser state as it
                // is.
                toggleSpotPicker(false);
            }
        });

        pagerAdapter.setListener(new ColorPagerRecyclerAdapter.OnSelectedButtonClickListener() {
            @Override
            public void onButtonClick(CircleColor circleColor, int index, boolean isLinear, boolean isRadial) {
                if (mListener != null) {
                    mListener.onPaletteButtonClick(circleColor, isLinear, isRadial);
                }
                eraserButton.setSelected(false);
                toggleEraserButton(false);
                whichButton = index;
            }

            @Override
            public void onButtonDoubleClick(int buttonIndex, boolean isLinear, boolean isRadial) {
                whichButton = buttonIndex;
                if (mListener != null) {
                    // With eraser or spot mode on, a double click acts as a single click and
                    // returns before the color picker opens, so spot mode stays on; with no
                    // listener set, it falls through and both modes are cleared.
                    if (isEraserMode() || isSpotMode()) {
                        onButtonClick(dbColors.get(buttonIndex), buttonIndex, isLinear, isRadial);
                        return;
                    }
                    // Otherwise the color picker opens for the tapped color, and both modes are
                    // cleared below.
                    mListener.onDisplayColorPicker(dbColors.get(buttonIndex));
                }
                eraserButton.setSelected(false);
                toggleEraserButton(false);
                toggleSpotPicker(false);
            }
        });
        // Syncs the eraser's alpha with whatever selected state the inflated layout gave it.
        toggleEraserButton(eraserButton.isSelected());
        //eraser button
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state; toggleEraserButton reapplies it with the matching alpha, and
                // the listener gets the new value.
                eraserButton.setSelected(!eraserButton.isSelected());
                toggleEraserButton(eraserButton.isSelected());
                if (mListener != null) {
                    mListener.onEraserClick(eraserButton.isSelected());
                }
                toggleSpotPicker(false);
            }
        });
        /**
         * Spot picker button
         */
        spotColorPicker.setOnClickListener(spotClickListener);

        undoRedo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The selected flag means redo: an unselected button sends isUndo true. The
                    // click leaves the flag alone; after toggleUndoRedo(false) the button is
                    // selected, so the next click sends false.
                    mListener.onUndoRedo(!v.isSelected());
                }

            }
        });

    }

    /**
     * Toggle undo redo button state
     * @param undo
     */
    public void toggleUndoRedo(boolean undo) {
        if (undoRedo != null) {
            // Stored inverted, so undo true leaves the button unselected.
            undoRedo.setSelected(!undo);
        }
    }

    /**
     * Set listener for 10 color palette button
     * @param listener
     */
    public void setOnColorPaletteButtonClickListener(ColorPaletteButtonClickListener listener) {
        if (mListener != null) {
            mListener = null;
        }
        // Only one listener is kept; a new one replaces the old.
        mListener = listener;
    }

    /**
     * Update selected color palette button in database
     * @param color
     */
    public void updateHSVColorOnPaletteButton(float[] color) {
        CircleColor uColor = new CircleColor(Connection.getInstance());

        // Writes color[0], color[1] and color[2] as H, S and V into the row of the last pressed
        // button, keyed by that color's id, so the array needs at least three entries.
        uColor.setId(dbColors.get(whichButton).getId());
        uColor.setPenIndex(whichButton);
        uColor.setH(color[0]);
        uColor.setS(color[1]);
        uColor.setV(color[2]);

        uColor.update();
        /*
         * Notify change to recyclerview
         */
        dbColors = new CircleColor(Connection.getInstance()).getColors(paletteId, "ASC");
        pagerAdapter.setCircleColors(dbColors);
        pagerAdapter.notifyDataSetChanged();
        invalidate();

    }

    /**
     * Set palette id
     * @param id
     */
    public void setPaletteId(long id) {
        paletteId = id;
        // Back to the first button and first page; the new list goes in through resetCircleColors
        // rather than setCircleColors.
        whichButton = 0;
        dbColors = new CircleColor(Connection.getInstance()).getColors(paletteId, "ASC");
        pagerAdapter.resetCircleColors(dbColors);
        colorAndGradientPager.setCurrentItem(0);
        pagerAdapter.notifyDataSetChanged();
        enableSpotPicker(CircleColorHelper.isPaletteCustomizable(paletteId));
    }

    public void enableSpotPicker(boolean b) {
        if (spotColorPicker != null) {
            spotColorPicker.setEnabled(b);
            if (b) {
                spotColorPicker.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the layout, so the other controls do not
                // shift.
                spotColorPicker.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Change spot color picker status
     * @param status
     */
    public void toggleSpotPicker(boolean status) {
        // Selected shows at full alpha 1.0, unselected at 0.5.
        spotColorPicker.setSelected(status);
        if (status) {
            spotColorPicker.setAlpha(1.0f);
        } else {
            spotColorPicker.setAlpha(0.5f);
        }
    }

    /**
     * Change eraser button status
     * @param enable
     */
    public void toggleEraserButton(boolean enable) {
        // Same full or half alpha scheme as toggleSpotPicker.
        eraserButton.setSelected(enable);
        if (enable) {
            eraserButton.setAlpha(1.0f);
        } else {
            eraserButton.setAlpha(0.5f);
        }
    }

    /**
     * Set spot color picker click listener
     * @param listener
     */
    public void setSpotColorOnClickListener(View.OnClickListener listener) {
        spotColorOnClick = listener;
    }

    /**
     * Get Raw color model at specific position
     * @param index
     * @return
     */
    public CircleColor getRawColorAt(@IntRange(from = 0, to = 9) int index) {
        // Returns null unless at least ten colors are loaded; with ten or more, an out-of-range
        // index makes get throw.
        return (dbColors != null && dbColors.size() >= 10) ? dbColors.get(index) : null;
    }

    public CircleColor getCurrentRawColor() {
        // Color of the last pressed button; this is button 0 until one is pressed and again after
        // setPaletteId.
        return dbColors.get(whichButton);
    }

    public ColorMode getCurrentMode() {
        // Falls back to COLOR when no adapter exists, which is the case after the one-argument
        // constructor.
        return pagerAdapter != null ? pagerAdapter.getCurrentMode() : ColorMode.COLOR;
    }

    public boolean isEraserMode() {
        return eraserButton != null ? eraserButton.isSelected() : false;
    }

    public boolean isSpotMode() {
        return spotColorPicker != null ? spotColorPicker.isSelected() : false;
    }

    private void switchIndicator(int position) {
        // Only pages 0 to 2 have an indicator; any other position leaves the checked one
        // unchanged.
        switch (position) {
            case 0:
                indicator.check(R.id.indicator1);
                break;
            case 1:
                indicator.check(R.id.indicator2);
                break;
            case 2:
                indicator.check(R.id.indicator3);
                break;
        }
    }

    /**
     * Reset selected color's position
     */
    public void resetColorPosition() {
        if (pagerAdapter != null)
            pagerAdapter.resetSelectedColorPosition();
    }

    /**
     * Set previous selected color pick
     */
    public void reSelectedPrevColor() {
        if (pagerAdapter != null) {
            pagerAdapter.reSelectPrevCustomizableColor();
        }
    }


    /**
     * Callbacks fired from the buttons above; onUndoRedo gets true for undo, derived from the
     * undo/redo button's selected flag.
     */
    public interface ColorPaletteButtonClickListener {
        void onSelectPaletteClick();
        void onPaletteButtonClick(CircleColor selectedColor, boolean isLinearSelected, boolean isRadialSelected);
        void onDisplayColorPicker(CircleColor circleColor);
        void onEraserClick(boolean isSelected);
        void onUndoRedo(boolean isUndo);
    }


}
