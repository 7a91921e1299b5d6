/*
 * Shows a list of circle colors as a RecyclerView, one circle view per entry, in list order. Each
 * row is inflated from the circle item layout, its circle view is looked up once in the holder,
 * and binding only recolors that view from the entry at its position.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.CircleColorHelper;
import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.view.ColorCircleView;

public class ColorRecyclerAdapter extends RecyclerView.Adapter<ColorRecyclerAdapter.CircleColorHolder> {
    Context mContext;
    ArrayList<CircleColor> mColor;

    public ColorRecyclerAdapter(Context context, ArrayList<CircleColor> color) {
        mContext = context;
        mColor = color;
    }

    @Override
    public CircleColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.circle_color_item, parent, false);
        CircleColorHolder holder = new CircleColorHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(CircleColorHolder holder, int position) {
        // Fill and stroke get the same converted color, so each circle is drawn in one color;
        // turning the stored entry into a color is left to CircleColorHelper.
        holder.circleView.setFillColor(CircleColorHelper.getConvertedColor(mColor.get(position)));
        holder.circleView.setStrokeColor(CircleColorHelper.getConvertedColor(mColor.get(position)));
    }

    @Override
    public int getItemCount() {
        // Counts come straight from the list given to the constructor, so an empty list shows no
        // rows.
        return mColor.size();
    }

    /**
     * Caches the circle view found at creation, so binding does not search the row again.
     */
    public class CircleColorHolder extends RecyclerView.ViewHolder {
        ColorCircleView circleView;

        public CircleColorHolder(View itemView) {
            super(itemView);
            this.circleView = (ColorCircleView) itemView.findViewById(R.id.circleView);
        }
    }
}
