/*
 * Shows solid color swatches. Each circle's fill comes from CircleColorHelper, and its stroke is
 * copied from that fill. The selected position then has its fill turned white, leaving a colored
 * ring. Selection and color changes are only stored, so the caller must notify the RecyclerView.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.CircleColorHelper;
import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.view.ColorCircleView;

public class NormalColorAdapter extends RecyclerView.Adapter<NormalColorAdapter.ColorHolder> {

    private Context mContext;
    ArrayList<CircleColor> mColor;
    /**
     * Defaults to 0, so the first swatch is drawn as selected until a caller sets another
     * position.
     */
    int selectedColorPosition;

    public NormalColorAdapter(Context context, ArrayList<CircleColor> color) {

        mContext = context;
        mColor = color;
    }

    public void setColors(ArrayList<CircleColor> colors){

        mColor = colors;
    }

    @Override
    public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.circle_color_item, parent, false);
        ColorHolder holder = new ColorHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ColorHolder holder, int position) {

        holder.circleView.setFillColor(CircleColorHelper.getConvertedColor(mColor.get(position)));
        // The stroke is taken from the fill before the selected swatch turns white, so the
        // selected circle keeps its colored outline.
        holder.circleView.setStrokeColor(holder.circleView.getFillColor());
        // Unselected rows always get their real fill on the line above, so a recycled holder loses
        // any old white fill.
        if (selectedColorPosition == position) {
            holder.circleView.setFillColor(Color.WHITE);
        }

    }

    @Override
    public int getItemCount() {
        return mColor.size();
    }

    public class ColorHolder extends RecyclerView.ViewHolder {

        ColorCircleView circleView;

        public ColorHolder(View itemView) {
            super(itemView);
            circleView = (ColorCircleView) itemView.findViewById(R.id.circleView);
        }
    }

    public void setSelectedColorPosition(int selectedColorPosition) {
        this.selectedColorPosition = selectedColorPosition;
    }

    public int getSelectedColorPosition() {
        return selectedColorPosition;
    }

}
