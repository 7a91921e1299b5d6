/*
 * Shows sketch effects as rounded thumbnails with their names and gives the selected one the
 * primary colour as its background. Each bind loads the effect's bitmap at a fixed size taken from
 * a dimension resource. The selected position is only stored when it is set and is used when rows
 * are bound.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.helper.FileUtil;
import jp.co.evrerio.irodori.model.SketchEffect;

public class SketchEffectAdapter extends RecyclerView.Adapter<SketchEffectAdapter.EffectHolder>
{
    private Context context;
    private ArrayList<SketchEffect> allEffects;
    /**
     * selectedPosition starts at 0, so the first effect is highlighted until another position is
     * set.
     */
    private int itemSize, selectedPosition;

    /**
     * Constructor
     * @param context  context
     * @param effects  list of all effects
     */
    public SketchEffectAdapter(Context context, ArrayList<SketchEffect> effects) {
        this.context = context;
        allEffects = effects;
        // The dimension is already in pixels and the cast drops the fraction, e.g. 96.5 becomes
        // 96.
        itemSize = (int)context.getResources().getDimension(R.dimen.effect_thumbnail_dimension);
    }

    @Override
    public EffectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_effect_item, parent, false);
        EffectHolder holder = new EffectHolder(view);
        return  holder;
    }

    @Override
    public void onBindViewHolder(EffectHolder holder, int position)
    {
        Bitmap b = FileIO.getInstance(context).loadBitmapForEffect(allEffects.get(position).getEffectFile(), itemSize, itemSize);
        if (b != null) {
            // The corner radius is a quarter of the item size, e.g. 96 / 4 = 24 pixels.
            holder.imageView.setImageBitmap(FileUtil.getRoundedCornerImage(b, itemSize/4));
        }
        else {
            // Clearing the image keeps a recycled holder from showing the previous effect's
            // thumbnail when the load returns null.
            holder.imageView.setImageDrawable(null);
        }
        holder.textView.setText(allEffects.get(position).getEffectName());
        if(selectedPosition == position) {//select color of selected background
            // From API 23 on, the colour is resolved against the context's theme; older versions
            // go through ContextCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary, context.getTheme()));
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);//clear the background of the recycled item view
        }
    }

    @Override
    public int getItemCount() {
        return allEffects.size();
    }

    /**
     * set position of selected item
     * @param position  selected item position
     */
    public void setSelectedItemPosition(int position){
        // No redraw is requested here; the highlight moves only when rows are rebound.
        selectedPosition = position;
    }

    /**
     * holder class for effects item view
     */
    public class EffectHolder extends RecyclerView.ViewHolder
    {
        public ImageView imageView;
        public TextView textView;

        public EffectHolder(View itemView)
        {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.effect_image);
            textView = (TextView) itemView.findViewById(R.id.effect_title);
        }
    }
}
