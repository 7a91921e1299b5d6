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

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.Category;
import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.mirezo.ezsql.Connection;
import jp.shts.android.library.TriangleLabelView;

/**
 * This is the adapter that is responsible for displaying the view pager of the category
 * of the sketch works.
 */

public class CategoryViewAdapter extends PagerAdapter {
    private ArrayList<Category> category;
    private Context context;
    LayoutInflater inflater;
    private int itemSize;
    private OnSelectedItemListener listener;
    private Bitmap myWorkBitmap;
    private Bitmap favouriteSketchBitmap;

    public interface OnSelectedItemListener{
        void onSelected(Category category);
    }

    public void setListener(OnSelectedItemListener listener) {
        this.listener = listener;
    }

    public CategoryViewAdapter(final Context context, ArrayList<Category> category) {
        this.context = context;
        this.category = category;
        // The dimension is converted to pixels and truncated to int. Every thumbnail is decoded as
        // a square of itemSize by itemSize.
        itemSize = (int) context.getResources().getDimension(R.dimen.thumbnail_sketch_size);
    }

    public void addItem(Category item) {
        category.add(item);
    }

    public Category getItem(final int position) {
        return category.get(position);
    }

    public void setItem(ArrayList<Category> category) {
        this.category = category;
    }

    /**
     * POSITION_NONE makes ViewPager destroy and recreate every page on notifyDataSetChanged. This
     * rebuilds thumbnails, update labels and the items captured by click listeners after addItem
     * or setItem.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return category.size();
    }

    /**
     * The root of category_view_item must be a LinearLayout. This cast and the one in destroyItem
     * throw otherwise.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((LinearLayout) object);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Category item = category.get(position);
        Bitmap bitmap;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View categoryView = inflater.inflate(R.layout.category_view_item, container, false);
        ImageView categoryImage = (ImageView) categoryView.findViewById(R.id.image_title);
        TriangleLabelView labelView = (TriangleLabelView) categoryView.findViewById(R.id.label_view);
        TextView categoryTitleOne = (TextView) categoryView.findViewById(R.id.first_text);
        TextView categoryTitleTwo = (TextView) categoryView.findViewById(R.id.second_text);
        RelativeLayout vgItemContainer = (RelativeLayout) categoryView.findViewById(R.id.vg_cover);

        /** onClick feature for the entire image view container component **/
        vgItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so a listener set after the page was created
                // still receives clicks.
                if (CategoryViewAdapter.this.listener != null) {
                    listener.onSelected(item);
                }
            }
        });

        // The label is only ever shown, never hidden here. The page is inflated fresh each time,
        // so a category that is not updated keeps the layout's default visibility.
        if (item.getIsUpdated()) {
            labelView.setVisibility(View.VISIBLE);
        }
        // The My Works category shows the thumbnail of the latest MySketch, and the Favorite one
        // that of the latest favourite sketch. Both fall back to the category's own thumbnail when there is no such
        // sketch.
        if (Category.MyWorksId.equals(item.getCategoryId())) {
            // Check if there are any sketch works in MySketchWork table in the DB
            MySketch mySketch = new MySketch(Connection.getInstance()).getLatestMySketch();
            // Means there is no sketches in MySketch
            if (mySketch == null) {
                bitmap = FileIO.getInstance(context).loadBitmapFromSketchName(item.getThumbnailImageName(), itemSize, itemSize);
            } else {
                // Means there is a mySketch to be used
                bitmap = FileIO.getInstance(context).loadThumbnailMySketch(mySketch, itemSize, itemSize);
            }
        } else if (Category.FavoriteId.equals(item.getCategoryId())) {
            // checks if the favourite has a sketch, get the latest updated sketch id and use that
            Sketch sketch = new Sketch(Connection.getInstance()).getLatestFavouriteSketch();
            if (sketch == null) {
                bitmap = FileIO.getInstance(context).loadBitmapFromSketchName(item.getThumbnailImageName(), itemSize, itemSize);
            } else {
                bitmap = FileIO.getInstance(context).loadBitmapFromSketchName(sketch.getSketchFileName(), itemSize, itemSize);
            }
        } else {
            bitmap = FileIO.getInstance(context).loadBitmapFromSketchName(item.getThumbnailImageName(), itemSize, itemSize);
        }
        categoryImage.setImageBitmap(bitmap);

        // Check which language is being selected for display and display accordingly
        categoryTitleOne.setText(item.getLocalizedName());
        categoryTitleTwo.setText(item.getCategoryEngName());

        // If Google Play flavor and is Japanese, then display second_item
        if (Constants.isThisGooglePlayFlavor()) {
            // Outside this flavor the second title keeps the layout's default visibility.
            categoryTitleTwo.setVisibility(Constants.isDefaultLanguageJapanese() ? View.VISIBLE : View.GONE);
        }

        // The page has to be added to the container here, because the pager only keeps the
        // returned object.
        container.addView(categoryView);

        return categoryView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
