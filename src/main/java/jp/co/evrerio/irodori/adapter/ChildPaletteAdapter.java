/*
 * Extends the palette list so that, once the lock service is switched on, each row shows a lock
 * icon and is dimmed when ColorPaletteHelper reports its palette as locked. The lock check is made
 * per row at bind time, using the palette id at that position.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.ColorPaletteHelper;
import jp.co.evrerio.irodori.model.ColorPalette;

/**
 * An extension of the SelectPaletteAdapter class to display a lock icon on top
 * of the thumbnail of the palette model thumbnail
 *
 */
public class ChildPaletteAdapter extends SelectPaletteAdapter {

    /**
     * Off by default, so rows look exactly as the base adapter binds them until
     * setLockedService(true) is called.
     */
    private boolean isLockedServiceOn = false;
    public ChildPaletteAdapter(Context context, ArrayList<ColorPalette> palette, long selectedPaletteId) {
        super(context, palette, selectedPaletteId);
    }

    @Override
    protected int getAdapterLayoutId() {
        return R.layout.palette_color_item_ad;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The base binding runs first, so the lock state then sets the alpha of the circle and
        // title on top of it: a locked palette gives 0.5 and an unlocked one 1.0.
        if (isLockedServiceOn) {
            holder.lockIcon = (ImageView) holder.itemView.findViewById(R.id.lock_icon);
            boolean isPaletteLocked = ColorPaletteHelper.checkIsPaletteLocked(mContext, paletteArrayList.get(position).getId());
            holder.lockIcon.setVisibility(isPaletteLocked ? View.VISIBLE : View.INVISIBLE);
            holder.circleView.setAlpha(isPaletteLocked ? 0.5F : 1.0F);
            holder.paletteTitle.setAlpha(!isPaletteLocked ? 1.0F : 0.5F);
        }
    }

    /**
     * Rebinds every row so that a change of the flag takes effect on rows already on screen.
     */
    public void setLockedService(boolean status) {
        this.isLockedServiceOn = status;
        notifyDataSetChanged();
    }
}
