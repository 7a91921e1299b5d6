package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.ColorMode;
import jp.co.evrerio.irodori.helper.LinearGradientGenerator;
import jp.co.evrerio.irodori.helper.RadialGradientGenerator;
import jp.co.evrerio.irodori.model.RecentCircleColor;
import jp.co.evrerio.irodori.view.BorderedCircleColorView;

/**
 * This adapter class for showing recently used circle color in the modals
 */
public class RecentlyUsedCircleColorAdapter extends RecyclerView.Adapter<RecentlyUsedCircleColorAdapter.ColorHolder>
{
    private Context mContext;
    //This list maybe colors,linear gradient,radial gradient
    private ArrayList<RecentCircleColor> mList;
    /**
     * -1 means no color is selected.
     */
    private int mSelectedPosition = -1;

    /**
     * Constructor
     * @param context
     * @param list circle color or linear gradient or radial gradient list
     */
    public RecentlyUsedCircleColorAdapter(Context context, ArrayList<RecentCircleColor> list)
    {
        mContext = context;
        // The list is held, not copied, and setRecentlyUsedColorList clears it.
        mList = list;
    }

    @Override
    public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recently_used_color_item, parent, false);
        ColorHolder holder = new ColorHolder(view);
        return  holder;
    }

    @Override
    public void onBindViewHolder(ColorHolder holder, int position)
    {
        ColorMode mode = mList.get(position).getMode();
        // Holders are recycled, so the previous fill, stroke and gradient are cleared before the
        // new mode is applied.
        holder.circleView.reset();
        // A null mode throws NullPointerException here. A mode outside the three cases leaves the
        // circle reset and empty.
        switch (mode)
        {
            case COLOR:
            {
                // parseColor throws IllegalArgumentException on a malformed code. The stroke keeps
                // the color when the fill turns white, so a selected plain color shows as a
                // colored ring.
                holder.circleView.setFillColor(Color.parseColor(mList.get(position).getColorCode()));
                holder.circleView.setStrokeColor(Color.parseColor(mList.get(position).getColorCode()));
                if(mSelectedPosition == position)
                {
                    holder.circleView.setFillColor(Color.WHITE);
                }
                break;
            }
            case GRADIENT_LINEAR:
            {
                holder.circleView.setLinearGradient(true,LinearGradientGenerator.getLinearGradientOfSingleColor(mContext,mList.get(position)));
                if(mSelectedPosition == position)
                {
                    //This is border color
                    holder.circleView.setFillColor(Color.WHITE);
                }
                else
                {
                    // The transparent fill clears a white fill left over from an earlier selected
                    // bind.
                    holder.circleView.setFillColor(Color.TRANSPARENT);
                }
                break;
            }
            case GRADIENT_RADIAL:
            {
                holder.circleView.setRadialGradient(true,RadialGradientGenerator.getRadialGradientOfSingleColor(mContext,mList.get(position)));
                if(mSelectedPosition == position)
                {
                    //This is border color
                    holder.circleView.setFillColor(Color.WHITE);
                }
                else
                {
                    holder.circleView.setFillColor(Color.TRANSPARENT);
                }
                break;
            }
        }

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Set position of selected color. This color is shown with border
     * @param position position of selected color
     */
    public void setRecentlySelectedUsedColorPosition(int position)
    {
        // This is a full refresh because both the old and the new selected rows must redraw.
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Set recently selected color grid list
     * @param list list of color
     */
    public void setRecentlyUsedColorList(ArrayList<RecentCircleColor> list)
    {
        if(mList!=null && mList!=list)
        {
            // The old list is cleared in place, and any other holder of the old list sees it
            // emptied. The instance already held is kept as it is.
            mList.clear();
        }
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * Get selected color position(Border color show for position)
     * @return position of selected color
     */
    public int getSelectedPosition()
    {
        return mSelectedPosition;
    }

    public class ColorHolder extends RecyclerView.ViewHolder
    {
        BorderedCircleColorView circleView;

        public ColorHolder(View itemView)
        {
            super(itemView);

            circleView = (BorderedCircleColorView) itemView.findViewById(R.id.circleView);
        }
    }
}
