/*
 * Shows a palette of circles, each filled with a linear gradient built from the matching
 * CircleColor. All gradients are built up front, in the constructor and again in setColors, and
 * binding picks them by position. The one selected position is drawn with a white fill. Neither
 * setColors nor the selection setter notifies, so callers must refresh the RecyclerView
 * themselves.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.LinearGradientGenerator;
import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.view.ColorCircleView;

public class LinearGradientAdapter extends RecyclerView.Adapter<LinearGradientAdapter.LinearViewHolder> {

    Context mContext;
    ArrayList<CircleColor> mColor;
    /**
     * -1 matches no position, so no circle starts out selected.
     */
    int selectedColorPosition = -1;
    ArrayList<LinearGradient> linearGradients;

    public LinearGradientAdapter(Context context, ArrayList<CircleColor> color) {

        mContext = context;
        mColor = color;
        // Gradients are built from the colors passed here and again by setColors. Binding indexes
        // them by position, so they must cover every position in mColor.
        linearGradients = LinearGradientGenerator.getLinearGradient(mContext, mColor);
    }

    /**
     * The color list is replaced and the gradients are rebuilt from it. Nothing is notified.
     */
    public void setColors(ArrayList<CircleColor> colors){

        mColor = colors;
        linearGradients = LinearGradientGenerator.getLinearGradient(mContext, mColor);
    }


    @Override
    public LinearViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.circle_color_item, parent, false);
        LinearViewHolder holder = new LinearViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(LinearViewHolder holder, int position) {

        // Uses the gradient built for this position; if the list has fewer gradients than colors,
        // this call fails.
        holder.circleView.setLinearGradient(true, linearGradients.get(position));
        // Every position is bound one way or the other, so a recycled holder never keeps a stale
        // white fill.
        if (selectedColorPosition == position) {
            holder.circleView.setFillColor(Color.WHITE);
        } else {
            holder.circleView.setFillColor(Color.TRANSPARENT);
        }

    }

    @Override
    public int getItemCount() {
        // The count comes from the color list, not from the gradient list.
        return mColor.size();
    }

    public class LinearViewHolder extends RecyclerView.ViewHolder {

        ColorCircleView circleView;

        public LinearViewHolder(View itemView) {
            super(itemView);
            circleView = (ColorCircleView) itemView.findViewById(R.id.circleView);
        }
    }

    /**
     * Stores the position only; the caller must notify for the old and new circles to redraw.
     */
    public void setSelectedColorPosition(int selectedColorPosition) {
        this.selectedColorPosition = selectedColorPosition;
    }

    public int getSelectedColorPosition() {
        return selectedColorPosition;
    }
}
