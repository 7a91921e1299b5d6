/*
 * Shows one swipeable page per Sketch in a MultiViewPager. Each page is freshly inflated and holds
 * a square thumbnail loaded through FileIO, the localized title, a difficulty label, an optional
 * "new" triangle label and, on the favourites screen only, a delete icon. Taps on a page and on
 * its delete icon go to two optional listeners. Those listeners are read at click time, so they
 * can be set before or after pages exist. The list is shared by reference: addItem and setItem
 * change it without notifying the pager, so the caller must call notifyDataSetChanged afterwards.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pixplicity.multiviewpager.MultiViewPager;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.Sketch;
import jp.shts.android.library.TriangleLabelView;

public class SketchViewAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<Sketch> sketch;
    private OnSelectedItemListener listener;
    private OnFavouriteSketchRemoveClickListener removeListener;
    /**
     * Edge length in pixels for both thumbnail dimensions, read once from a dimension resource;
     * the float-to-int cast truncates, so 120.7 becomes 120.
     */
    private int itemSize;
    /**
     * Reassigned on every instantiateItem call rather than created once in the constructor.
     */
    LayoutInflater inflater;
    /**
     * When true, every page shows the delete icon wired to removeListener; when false the icon
     * keeps whatever visibility the layout gives it.
     */
    private boolean isFavActivity;

    public interface OnSelectedItemListener {
        void onSelected(Sketch item);
    }

    public interface OnFavouriteSketchRemoveClickListener {
        void onClick(Sketch item);
    }

    /**
     * May stay null; page taps are then ignored. The click handler reads the field when the tap
     * happens, so a listener set later still applies to pages already shown.
     */
    public void setListener(OnSelectedItemListener listener) {
        this.listener = listener;
    }

    public void setFavouriteSketchRemoveClickListener(OnFavouriteSketchRemoveClickListener listener) {
        this.removeListener = listener;
    }

    /**
     * The caller's list is kept as is, not copied, so later changes made through addItem are
     * visible to the caller's list too.
     */
    public SketchViewAdapter(Context c, ArrayList<Sketch> item, boolean isFavActivity) {
        context = c;
        sketch = item;
        itemSize = (int) c.getResources().getDimension(R.dimen.thumbnail_sketch_size);
        this.isFavActivity = isFavActivity;
    }

    public void addItem(Sketch item) {
        sketch.add(item);
    }

    public Sketch getItem(int position) {
        return sketch.get(position);
    }

    public void setItem(ArrayList<Sketch> item) {
        sketch = item;
    }


    @Override
    public int getCount() {
        return sketch.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every object makes notifyDataSetChanged destroy and
        // re-instantiate all pages, which is what lets addItem and setItem take effect.
        return POSITION_NONE;
    }
    /**
     * Linear scan comparing ids. It returns the index of the first match, or 0 when nothing
     * matches, which is the same value as a match at index 0. For ids [5, 8, 9], id 8 gives 1 and
     * id 7 gives 0.
     */
    public int getItemPosition(Sketch item){
        int position = 0;
        for(Sketch i : sketch){
            if(i.getId() == item.getId()){
                return position;
            }
            position++;
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the inflated root view returned by instantiateItem, so an identity
        // check is enough; the cast relies on that root being a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // 表示するアイテム
        final Sketch sketch = this.sketch.get(position);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.view_image_list, container, false);

        RelativeLayout vgItemContainer = (RelativeLayout) view.findViewById(R.id.vg_cover);
        vgItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelected(sketch);
                }

            }
        });


        ImageView sketchImage = (ImageView) view.findViewById(R.id.image);
        ImageView deleteIcon = (ImageView) view.findViewById(R.id.image_delete_icon);
        TextView sketchTitle = (TextView) view.findViewById(R.id.first);
        TextView sketchDifficulty = (TextView) view.findViewById(R.id.second);
        TriangleLabelView labelView = (TriangleLabelView) view.findViewById(R.id.sketch_label_view);

        // 画像の取得 sketch/<id>
        String sketchFileName = sketch.getSketchFileName();
        // Decodes the stored sketch image at itemSize by itemSize for this page only.
        Bitmap b = FileIO.getInstance(context).loadBitmapFromSketchName(sketchFileName, itemSize, itemSize);
        sketchImage.setImageBitmap(b);

        if (isFavActivity) {
            deleteIcon.setVisibility(View.VISIBLE);
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (removeListener != null)
                        removeListener.onClick(sketch);
                }
            });
        }

        // Only switched on, never off; since each page is newly inflated, the layout's own
        // visibility is the value used for sketches that aren't new.
        if (sketch.getIsNew()) {
            labelView.setVisibility(View.VISIBLE);
        }

        sketchTitle.setText(sketch.getLocalizedTitle());
        // The stored difficulty is first converted by the Sketch, and the label text comes from
        // the result.
        sketchDifficulty.setText(sketch.convertDifficulty().getDifficultyLevelTitle());

        ((MultiViewPager) container).addView(view);

        // This view is the key the pager later passes to isViewFromObject and destroyItem.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((MultiViewPager) container).removeView((LinearLayout) object);
    }
}
