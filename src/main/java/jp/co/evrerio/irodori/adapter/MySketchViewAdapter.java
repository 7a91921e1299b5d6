/*
 * Pages through the user's saved sketches in a MultiViewPager. Each page shows a thumbnail read
 * from storage, the localized title, the difficulty label and the last update date. Tapping the
 * cover reports onSelected, and tapping the delete icon reports onRemoveClick, each only when a
 * listener is set. getItemPosition(Object) always returns POSITION_NONE, so every
 * notifyDataSetChanged rebuilds all pages from the current list.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.MySketch;

public class MySketchViewAdapter extends PagerAdapter {


    public interface OnSelectedItemListener {
        void onRemoveClick(MySketch item);
        void onSelected(MySketch item);
    }

    LayoutInflater inflater;
    private Context context;
    private ArrayList<MySketch> mySketches;
    private OnSelectedItemListener listener;
    /**
     * Edge length in pixels of the square thumbnail, read once from a dimension resource and used
     * for both width and height.
     */
    private int itemSize;

    public void setListener(OnSelectedItemListener listener) {
        this.listener = listener;
    }

    public MySketchViewAdapter(Context context, ArrayList<MySketch> sketch) {

        this.context = context;
        this.mySketches = sketch;
        itemSize = (int) context.getResources().getDimension(R.dimen.thumbnail_sketch_size);
    }

    /**
     * Appends to the list the adapter holds, which is the same list passed in, so the caller's
     * list changes too; the caller must notify.
     */
    public void addItem(MySketch sketch) {
        mySketches.add(sketch);
    }

    public MySketch getItem(int position) {
        return mySketches.get(position);
    }

    /**
     * Replaces the list reference; the caller must notify for the pages to rebuild.
     */
    public void setItem(ArrayList<MySketch> sketches) {
        this.mySketches = sketches;
    }

    @Override
    public int getCount() {
        return mySketches.size();
    }

    /**
     * The page object is the inflated root view itself, so the layout root must be a LinearLayout
     * for this cast and the one in destroyItem to work.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {

        // The item is captured as final so both click handlers report the sketch this page was
        // built for, even if positions change later.
        final MySketch item = mySketches.get(position);


        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_image_list, container, false);

        RelativeLayout vgItemContainer = (RelativeLayout) view.findViewById(R.id.vg_cover);
        vgItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onSelected(item);
                }
            }
        });

        ImageView sketchImage = (ImageView) view.findViewById(R.id.image);
        ImageView deleteIcon = (ImageView) view.findViewById(R.id.image_delete_icon);
        deleteIcon.setVisibility(View.VISIBLE);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onRemoveClick(item);
                }
            }
        });
        TextView sketchTitle = (TextView) view.findViewById(R.id.first);
        TextView sketchDifficulty = (TextView)view.findViewById(R.id.second);
        TextView createAt = (TextView) view.findViewById(R.id.createdAt);
        // The thumbnail is loaded at the requested size each time a page is created; the adapter
        // keeps no cache of its own.
        final Bitmap b = FileIO.getInstance(context).loadThumbnailMySketch(item, itemSize, itemSize);
        sketchImage.setImageBitmap(b);

        Date date = item.getUpdatedDate();
        // The pattern does not zero-pad month or day, and the label shows the updated date even
        // though the view is named createdAt.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d", Locale.JAPAN);
        String createdDate = sdf.format(date);

        sketchTitle.setText(item.getSketch().getLocalizedTitle());
        sketchDifficulty.setText(item.getSketch().convertDifficulty().getDifficultyLevelTitle());
        createAt.setText(createdDate);

        ((MultiViewPager) container).addView(view);

        // The returned view is the key that isViewFromObject and destroyItem receive back.
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-create every page on notify, so removals and
        // reorders always show.
        return POSITION_NONE;
    }

    /**
     * Searches by id, not by reference, and returns 0 both for the first sketch and for a sketch
     * that is not found.
     */
    public int getItemPosition(MySketch sketch){
        int i = 0;
        for(MySketch s : mySketches){
            if(s.getId() == sketch.getId()){
                return i;
            }
            i++;
        }
        return 0;
    }


    /**
     * The container is cast to MultiViewPager, so this adapter only works with that pager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((MultiViewPager) container).removeView((LinearLayout) object);
    }
}
