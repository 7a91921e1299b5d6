/*
 * Content for a delete confirmation, showing a title and a thumbnail of either a favourite Sketch
 * or a MySketch. Each setter stores its model, sets the matching title and calls setSketchView
 * with a flag that chooses the FileIO loader. Loading waits for the ImageView's next layout pass,
 * so the bitmap is decoded at the view's actual width and height.
 */
package jp.co.evrerio.irodori.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.Sketch;

public class SketchDeleteView extends LinearLayout  {
    private TextView titleView;
    private ImageView sketchView;
    private Context mContext;
    /**
     * Only one of sketch and mySketch is read per setSketchView call, chosen by the isMySketch
     * flag.
     */
    private Sketch sketch;
    private MySketch mySketch;

    public SketchDeleteView(Context context) {
        this(context, null);
    }

    public SketchDeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_sketch_delete, this);

        sketchView = (ImageView) view.findViewById(R.id.delete_image);
        titleView = (TextView) view.findViewById(R.id.sketch_delete_title);
    }

    public void setFavouriteSketchResources(Sketch sketch) {
        this.sketch = sketch;
        titleView.setText(mContext.getString(R.string.favourite_sketch_delete_dialog_title));
        setSketchView(false);
    }

    public void setMySketchImageResources(MySketch sketch) {
        this.mySketch = sketch;
        titleView.setText(mContext.getString(R.string.my_sketch_delete_dialog_title));
        setSketchView(true);
    }

    private void setSketchView(final boolean isMySketch) {
        // Before layout the ImageView's width and height are 0, so loading is deferred to the
        // global layout callback.
        sketchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so each setter call loads one bitmap even
                // though layout passes repeat.
                sketchView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int sizeW = sketchView.getWidth(),sizeH = sketchView.getHeight();
                Bitmap b;
                // True only when called from setMySketchImageResources, which sets mySketch.
                if (isMySketch)
                    b = FileIO.getInstance(mContext).loadThumbnailMySketch(mySketch,sizeW,sizeH);
                else
                    b = FileIO.getInstance(mContext).loadBitmapFromSketchName(sketch.getSketchFileName(),sizeW,sizeH);

                sketchView.setImageBitmap(b);
            }
        });
    }
}
