/*
 * Backs a pager of color-picking pages, one per entry in the mode list, where the COLOR,
 * GRADIENT_LINEAR and GRADIENT_RADIAL modes each get a grid RecyclerView driven by its own adapter
 * over one shared list of circle colors. A tap on any page is reported to the registered
 * OnSelectedButtonClickListener, then updates the shared circleColorPosition and currentMode.
 * notifyOtherAdapter then marks the tapped index as selected in that mode's adapter and clears the
 * selection (-1) in the other two, so after a tap only the tapped page shows a highlight. Adapters
 * are attached to the grids only in instantiateItem, so adapters replaced by resetCircleColors or
 * setCircleColors reach the screen once the pager is notified and rebuilds its pages.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.CircleColorHelper;
import jp.co.evrerio.irodori.helper.ColorGradientItemDecoration;
import jp.co.evrerio.irodori.helper.ColorMode;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.RecyclerItemClickListener;
import jp.co.evrerio.irodori.model.CircleColor;

/**
 * This is the adapter for the color view pager recycler views
 */

public class ColorPagerRecyclerAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds the grid of each page by page position; instantiateItem fills the slot for its
     * position, but the switch then configures slots 0, 1 and 2 by mode, so the mode list must
     * hold COLOR, GRADIENT_LINEAR and GRADIENT_RADIAL in that order, three entries at most.
     */
    private RecyclerView[] circleRecycleView = new RecyclerView[3];
    private NormalColorAdapter nAdapter;
    private LinearGradientAdapter lAdapter;
    private RadialGradientAdapter rAdapter;
    private OnSelectedButtonClickListener mListener;
    /**
     * Tags passed to notifyOtherAdapter to say which of the three adapters receives the selection.
     */
    private final static int NORMAL_ADAPTER = 1;
    private final static int LINEAR_ADAPTER = 2;
    private final static int RADIAL_ADAPTER = 3;
    private ColorGradientItemDecoration colorDecoration, linearDecoration, radialDecoration;
    /**
     * Index into dbColors of the last tapped circle, shared by all three pages; together with
     * currentMode it decides whether a tap counts as a repeat tap.
     */
    private int circleColorPosition;
    private ArrayList<CircleColor> dbColors;
    private ArrayList<ColorMode> colorModes;

    /**
     * Mode of the page where the last single tap landed; resetCircleColors sets it back to COLOR.
     */
    private ColorMode currentMode;

    /**
     * isLinear and isRadial are both false for the normal page and exactly one is true for a
     * gradient page; onButtonDoubleClick fires for a second tap on the same customizable circle in
     * the same mode, and every other tap fires onButtonClick.
     */
    public interface OnSelectedButtonClickListener {
        void onButtonClick(CircleColor circleColor, int position, boolean isLinear, boolean isRadial);
        void onButtonDoubleClick(int position, boolean isLinear, boolean isRadial);
    }

    public ColorPagerRecyclerAdapter(Context context, ArrayList<ColorMode> mode, ArrayList<CircleColor> colors) {
        this.context = context;
        colorModes = mode;
        dbColors = colors;

        // All three adapters share the same list instance, so a position names the same color
        // entry on every page.
        nAdapter = new NormalColorAdapter(context, dbColors);
        lAdapter = new LinearGradientAdapter(context, dbColors);
        rAdapter = new RadialGradientAdapter(context, dbColors);

        colorDecoration = new ColorGradientItemDecoration(context);
        linearDecoration = new ColorGradientItemDecoration(context);
        radialDecoration = new ColorGradientItemDecoration(context);

        // circleColorPosition starts at 0 as well, so a first tap on index 0 of the normal page
        // with a customizable palette already counts as a repeat tap.
        currentMode = ColorMode.COLOR;
    }

    public ColorMode getCurrentMode() {
        return this.currentMode;
    }

    @Override
    public int getCount() {
        return colorModes.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the inflated page root returned by instantiateItem, which this cast
        // requires to be a LinearLayout; destroyItem relies on the same.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.color_gradient_recycler_view, container, false);
        circleRecycleView[position] = (RecyclerView) item.findViewById(R.id.recycler_inside_viewpager);
        // A new layout manager per page, since a RecyclerView layout manager can be attached to
        // only one RecyclerView.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(context, Constants.GRID_LAYOUT_COLUMNS);

        ColorMode mode = colorModes.get(position);

        switch (mode) {
            case COLOR:
                circleRecycleView[0].setLayoutManager(mLayoutManager);
                // Removing first keeps the shared decoration from being added twice to the same
                // grid.
                circleRecycleView[0].removeItemDecoration(colorDecoration);
                circleRecycleView[0].addItemDecoration(colorDecoration);
                circleRecycleView[0].addOnItemTouchListener(
                        new RecyclerItemClickListener(context, circleRecycleView[0], new RecyclerItemClickListener.OnItemClickListener() {
                            @Override public void onItemClick(View view, int position) {
                                // A repeat tap needs the same index, this page's mode and a
                                // customizable palette; e.g. with circleColorPosition 4 and
                                // currentMode COLOR, tapping index 4 here reports a double click,
                                // while tapping index 4 on the linear page reports a single click
                                // there, because currentMode is not GRADIENT_LINEAR.
                                if (position == circleColorPosition && currentMode == ColorMode.COLOR &&
                                        CircleColorHelper.isPaletteCustomizable(dbColors.get(position).getColorPaletteId())) {
                                    if (mListener != null) {
                                        mListener.onButtonDoubleClick(position, false, false);
                                    }
                                    circleColorPosition = position;
                                    notifyOtherAdapter(NORMAL_ADAPTER);
                                } else {
                                    if (mListener != null) {
                                        // The listener sees the previous circleColorPosition and
                                        // currentMode, since both are updated only after this
                                        // call.
                                        mListener.onButtonClick(dbColors.get(position), position, false, false);
                                    }
                                    circleColorPosition = position;
                                    // Switching currentMode here is what lets the next tap on the
                                    // same index of this page count as a repeat tap.
                                    currentMode = ColorMode.COLOR;
                                    notifyOtherAdapter(NORMAL_ADAPTER);
                                }
                            }
                            @Override public void onItemLongClick(View view, int position) {}
                        })
                );
                circleRecycleView[0].setAdapter(nAdapter);
                break;

            case GRADIENT_LINEAR:
                circleRecycleView[1].setLayoutManager(mLayoutManager);
                circleRecycleView[1].removeItemDecoration(linearDecoration);
                circleRecycleView[1].addItemDecoration(linearDecoration);
                circleRecycleView[1].addOnItemTouchListener(
                        new RecyclerItemClickListener(context, circleRecycleView[1], new RecyclerItemClickListener.OnItemClickListener() {
                            @Override public void onItemClick(View view, int position) {
                                // Same rule as the normal page, but a repeat tap needs currentMode
                                // to be GRADIENT_LINEAR, and the listener gets isLinear true.
                                if (position == circleColorPosition && currentMode == ColorMode.GRADIENT_LINEAR &&
                                        CircleColorHelper.isPaletteCustomizable(dbColors.get(position).getColorPaletteId())) {
                                    if (mListener != null) {
                                        mListener.onButtonDoubleClick(position, true, false);
                                    }
                                    circleColorPosition = position;
                                    notifyOtherAdapter(LINEAR_ADAPTER);
                                } else {
                                    if (mListener != null) {
                                        mListener.onButtonClick(dbColors.get(position), position, true, false);
                                    }
                                    circleColorPosition = position;
                                    currentMode = ColorMode.GRADIENT_LINEAR;
                                    notifyOtherAdapter(LINEAR_ADAPTER);
                                }
                            }

                            @Override
                            public void onItemLongClick(View view, int position) {}
                        })
                );
                circleRecycleView[1].setAdapter(lAdapter);
                break;
            case GRADIENT_RADIAL:
                circleRecycleView[2].setLayoutManager(mLayoutManager);
                circleRecycleView[2].removeItemDecoration(radialDecoration);
                circleRecycleView[2].addItemDecoration(radialDecoration);
                circleRecycleView[2].addOnItemTouchListener(
                        new RecyclerItemClickListener(context, circleRecycleView[2], new RecyclerItemClickListener.OnItemClickListener() {
                            @Override public void onItemClick(View view, int position) {
                                // Radial page: a repeat tap needs currentMode to be
                                // GRADIENT_RADIAL, and the listener gets isRadial true.
                                if (circleColorPosition == position && currentMode == ColorMode.GRADIENT_RADIAL &&
                                        CircleColorHelper.isPaletteCustomizable(dbColors.get(position).getColorPaletteId())) {
                                    if (mListener != null) {
                                        mListener.onButtonDoubleClick(position, false, true);
                                    }
                                    circleColorPosition = position;
                                    notifyOtherAdapter(RADIAL_ADAPTER);
                                } else {
                                    if (mListener != null) {
                                        mListener.onButtonClick(dbColors.get(position), position, false, true);
                                    }
                                    circleColorPosition = position;
                                    currentMode = ColorMode.GRADIENT_RADIAL;
                                    notifyOtherAdapter(RADIAL_ADAPTER);
                                }
                            }

                            @Override
                            public void onItemLongClick(View view, int position) {}
                        })
                );
                circleRecycleView[2].setAdapter(rAdapter);
                break;
        }

        ((ViewPager) container).addView(item);

        // The returned root is the key object the pager later passes to isViewFromObject and
        // destroyItem.
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes a notifyDataSetChanged on the pager destroy and
        // re-instantiate all pages, which attaches the adapter fields as they are at that moment
        // to fresh grids.
        return POSITION_NONE;
    }

    /**
     * Replaces all three adapters with fresh ones for the new list. The normal page selects index
     * 0 and the gradient pages select nothing, so currentMode returns to COLOR.
     */
    public void resetCircleColors(ArrayList<CircleColor> colors) {
        dbColors = colors;
        // The new adapters are not attached to the grids here; pages pick them up only when
        // rebuilt.
        nAdapter = new NormalColorAdapter(context, dbColors);
        nAdapter.setSelectedColorPosition(0);

        lAdapter = new LinearGradientAdapter(context, dbColors);
        lAdapter.setSelectedColorPosition(-1);

        rAdapter = new RadialGradientAdapter(context, dbColors);
        rAdapter.setSelectedColorPosition(-1);
        // Matches the selection given to the normal adapter, so a tap on index 0 of the normal
        // page counts as a repeat tap if its palette is customizable.
        circleColorPosition = 0; // Reset the selected color position
        currentMode = ColorMode.COLOR;
    }

    public void setCircleColors(ArrayList<CircleColor> colors) {
        dbColors = colors;
        // Reads the selections from the old adapters before they are replaced, so e.g. a linear
        // selection at index 3 stays at index 3 in the new linear adapter; circleColorPosition and
        // currentMode are left unchanged.
        int oldNPosition = nAdapter.getSelectedColorPosition();
        int oldLPosition = lAdapter.getSelectedColorPosition(); // must keep the selected position
        int oldRPosition = rAdapter.getSelectedColorPosition();

        nAdapter = new NormalColorAdapter(context, dbColors);
        nAdapter.setSelectedColorPosition(oldNPosition);

        lAdapter = new LinearGradientAdapter(context, dbColors);
        lAdapter.setSelectedColorPosition(oldLPosition);

        rAdapter = new RadialGradientAdapter(context, dbColors);
        rAdapter.setSelectedColorPosition(oldRPosition);

    }

    /**
     * Replaces any earlier listener; passing null stops tap reports, since each click path checks
     * for null before calling it.
     */
    public void setListener(OnSelectedButtonClickListener listener) {
        if (this.mListener != null) {
            this.mListener = null;
        }
        this.mListener = listener;
    }

    //Helper method
    private void notifyOtherAdapter(int which) {
        // Gives circleColorPosition to the adapter named by which, sets -1 in the other two and
        // refreshes all three, so a highlight left on another page disappears.
        if (which == NORMAL_ADAPTER) {
            nAdapter.setSelectedColorPosition(circleColorPosition);
            nAdapter.notifyDataSetChanged();

            lAdapter.setSelectedColorPosition(-1);
            lAdapter.notifyDataSetChanged();

            rAdapter.setSelectedColorPosition(-1);
            rAdapter.notifyDataSetChanged();
        } else if (which == LINEAR_ADAPTER) {
            lAdapter.setSelectedColorPosition(circleColorPosition);
            lAdapter.notifyDataSetChanged();

            nAdapter.setSelectedColorPosition(-1);
            nAdapter.notifyDataSetChanged();

            rAdapter.setSelectedColorPosition(-1);
            rAdapter.notifyDataSetChanged();
        } else if (which == RADIAL_ADAPTER) {
            rAdapter.setSelectedColorPosition(circleColorPosition);
            rAdapter.notifyDataSetChanged();

            lAdapter.setSelectedColorPosition(-1); // Reset linear position, i.e. no selection
            lAdapter.notifyDataSetChanged();

            nAdapter.setSelectedColorPosition(-1);
            nAdapter.notifyDataSetChanged();
        }
    }

    // Clears the selection in the adapter of the current color mode.
    public void resetSelectedColorPosition() {
        // Only the current mode's adapter is cleared; circleColorPosition is kept, so
        // reSelectPrevCustomizableColor can restore it later.
        if (currentMode == ColorMode.COLOR && nAdapter != null) {
            nAdapter.setSelectedColorPosition(-1);
            nAdapter.notifyDataSetChanged();
        } else if (currentMode == ColorMode.GRADIENT_LINEAR && nAdapter != null) {
            lAdapter.setSelectedColorPosition(-1);
            lAdapter.notifyDataSetChanged();
        } else if (currentMode == ColorMode.GRADIENT_RADIAL && rAdapter != null) {
            rAdapter.setSelectedColorPosition(-1);
            rAdapter.notifyDataSetChanged();
        }
    }

    // Moves the selection back to the last selected position in the adapter of the current
    // color mode and clears the selection in the other adapters.
    public void reSelectPrevCustomizableColor() {
        // The target adapter comes from currentMode instead of an argument; e.g. after
        // resetSelectedColorPosition in GRADIENT_RADIAL mode with circleColorPosition 5, radial
        // index 5 is highlighted again and the other two pages are cleared.
        if (currentMode == ColorMode.COLOR && nAdapter != null) {
            nAdapter.setSelectedColorPosition(circleColorPosition);
            nAdapter.notifyDataSetChanged();

            lAdapter.setSelectedColorPosition(-1);
            lAdapter.notifyDataSetChanged();

            rAdapter.setSelectedColorPosition(-1);
            rAdapter.notifyDataSetChanged();
        } else if (currentMode == ColorMode.GRADIENT_LINEAR && nAdapter != null) {
            lAdapter.setSelectedColorPosition(circleColorPosition);
            lAdapter.notifyDataSetChanged();

            nAdapter.setSelectedColorPosition(-1);
            nAdapter.notifyDataSetChanged();

            rAdapter.setSelectedColorPosition(-1);
            rAdapter.notifyDataSetChanged();
        } else if (currentMode == ColorMode.GRADIENT_RADIAL && rAdapter != null) {
            rAdapter.setSelectedColorPosition(circleColorPosition);
            rAdapter.notifyDataSetChanged();

            lAdapter.setSelectedColorPosition(-1);
            lAdapter.notifyDataSetChanged();

            nAdapter.setSelectedColorPosition(-1);
            nAdapter.notifyDataSetChanged();
        }
    }

}
