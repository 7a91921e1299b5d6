/*
 * Lists colour palettes, each row showing the palette's name above a nested grid of its colours,
 * and highlights the selected palette. Each bind reads the palette's colours from the database in
 * ascending order and gives the nested grid a new colour adapter. setSelectedId changes the
 * highlighted palette and rebinds every row. Subclasses can swap the row layout through
 * getAdapterLayoutId.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.ColorPaletteHelper;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.GridSpacingItemDecoration;
import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.model.ColorPalette;
import jp.co.mirezo.ezsql.Connection;

public class SelectPaletteAdapter extends RecyclerView.Adapter<SelectPaletteAdapter.ViewHolder>{

    protected Context mContext;
    protected ArrayList<ColorPalette> paletteArrayList;
    private long selectedId;

    public SelectPaletteAdapter(Context mContext, ArrayList<ColorPalette> paletteArrayList, long selectedId) {
        this.mContext = mContext;
        this.paletteArrayList = paletteArrayList;
        this.selectedId = selectedId;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public TextView paletteTitle;
        public RecyclerView circleView;
        LinearLayout rootView;
        ImageView lockIcon;

        RecyclerView.Adapter adapter;

        /**
         * Each holder has its own layout manager, since a LayoutManager can be attached to only
         * one RecyclerView at a time.
         */
        RecyclerView.LayoutManager manager = new GridLayoutManager(mContext, Constants.GRID_LAYOUT_COLUMNS);

        public ViewHolder(View itemView) {
            super(itemView);

            // The row layout's root must be a LinearLayout, or this cast fails.
            rootView = (LinearLayout) itemView;

            paletteTitle = (TextView) itemView.findViewById(R.id.palette_name);
            circleView = (RecyclerView) itemView.findViewById(R.id.circle_color_recycler_view);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(getAdapterLayoutId(), parent, false);
        ViewHolder viewHolder = new ViewHolder(v);

        GridSpacingItemDecoration gridSpacingItemDecoration = new GridSpacingItemDecoration(mContext, R.dimen.menu_buttons_margin);
        // The spacing decoration is added once here, not on bind, so it does not stack up on
        // recycled rows.
        viewHolder.circleView.addItemDecoration(gridSpacingItemDecoration);


        return viewHolder;
    }

    /**
     * Any layout returned here must contain the palette_name and circle_color_recycler_view views.
     */
    protected int getAdapterLayoutId(){
        return R.layout.palette_color_item;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.paletteTitle.setText(paletteArrayList.get(position).getLocalizedPaletteName());

        long paletteId = paletteArrayList.get(position).getId();
        // A database query runs on every bind, including rebinds that setSelectedId triggers.
        ArrayList<CircleColor> colorArrayList = new CircleColor(Connection.getInstance()).getColors(paletteId, "ASC");
        holder.circleView.setLayoutManager(holder.manager);
        holder.adapter = new ColorRecyclerAdapter(mContext, colorArrayList);
        holder.circleView.setAdapter(holder.adapter);
        holder.rootView.setBackgroundColor(Color.TRANSPARENT);
        holder.adapter.notifyDataSetChanged();

        Log.d("color_palette", "checking if palette " + paletteArrayList.get(position).getPaletteName() + " is locked? " + ColorPaletteHelper.checkIsPaletteLocked(mContext, paletteArrayList.get(position).getId()));

        // Palettes are matched by id, not by position, so the highlight follows the palette if the
        // list is reordered.
        if (paletteId == selectedId) {
            holder.rootView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.select_color_background));

        } else {
            holder.rootView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return paletteArrayList.size();
    }

    /**
     * 選択しているアイテムのパレットIDを設定して再描画
     * @param selectedId　選択しているパレットID
     */
    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
        // A full rebind is needed because both the old and the new selected rows must be redrawn.
        notifyDataSetChanged();
    }
}
