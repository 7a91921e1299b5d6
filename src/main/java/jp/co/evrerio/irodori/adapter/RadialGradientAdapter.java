/*
 * Shows a row of circles, each painted with a radial gradient built for one CircleColor, and marks
 * one of them as selected. The gradient list is rebuilt whenever the colour list changes, and its
 * entries line up with the colours by index. The selected index only changes what fill colour the
 * bound circle gets.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.RadialGradientGenerator;
import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.view.ColorCircleView;

public class RadialGradientAdapter extends RecyclerView.Adapter<RadialGradientAdapter.CircleHolder>
{
    Context mContext;
    ArrayList<CircleColor> mColor;
    ArrayList<RadialGradient> gradients;
    /**
     * -1 means nothing is selected; no position matches it.
     */
    int selectedColorPosition = -1;

    public RadialGradientAdapter(Context context , ArrayList<CircleColor> color)
    {
        mContext = context;
        mColor = color;
        // Gradients are built here, and setColors rebuilds them for its list.
        gradients = RadialGradientGenerator.getRadialGradient(mContext, mColor);
    }
    public void setColors(ArrayList<CircleColor> colors)
    {
        mColor = colors;
        gradients = RadialGradientGenerator.getRadialGradient(mContext, mColor);
    }
    @Override
    public CircleHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.circle_color_item, parent, false);

        CircleHolder holder = new CircleHolder(view);
        return  holder;
    }

    @Override
    public void onBindViewHolder(CircleHolder holder, int position)
    {
        // The gradient is read at the same index as the colour, so the generated list must have an
        // entry for each colour that getItemCount counts.
        holder.circleView.setRadialGradient(true,gradients.get(position));

        // Both branches set the fill because holders are recycled: without the transparent case, a
        // reused circle would keep the white selection fill.
        if(selectedColorPosition == position)
        {
            holder.circleView.setFillColor(Color.WHITE);
        }
        else
        {
            holder.circleView.setFillColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return mColor.size();
    }

    /**
     * Only stores the index; no redraw is requested, so the change shows when rows are next bound.
     */
    public void setSelectedColorPosition(int selectedColorPosition) {
        this.selectedColorPosition = selectedColorPosition;
    }
    public int getSelectedColorPosition() {
        return selectedColorPosition;
    }
    public class CircleHolder extends RecyclerView.ViewHolder
    {
        ColorCircleView circleView;

        public CircleHolder(View itemView)
        {
            super(itemView);
            circleView = (ColorCircleView) itemView.findViewById(R.id.circleView);
        }
    }
}
