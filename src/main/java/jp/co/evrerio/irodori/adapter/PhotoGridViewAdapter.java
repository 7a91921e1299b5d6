/*
 * Shows timeline posts as a grid of square images loaded from the server and passes taps to a
 * listener. onCreateViewHolder sizes each cell from the given width and column count.
 * onBindViewHolder picks each post's image path, loads it with Glide and attaches a click handler.
 * reloadPostData swaps the list contents and redraws. The adapter keeps the constructor's list by
 * reference, so it and the caller work on one list.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.model.retrofit.Profile;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;

public class PhotoGridViewAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private int mWidth;
    private int mColumnNum;
    private Profile mProfileData;
    private List<TimelinePost> mDataList;
    private OnSelectImageListener mListener;

    /**
     * The list is kept by reference, not copied, so reloadPostData changes the caller's list too.
     */
    public PhotoGridViewAdapter(Context context, List<TimelinePost> data, int column, int width) {
        mContext = context;
        mDataList = data;
        mWidth = width;
        mColumnNum = column;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_photo_item,
                parent, false);

        // 画面横幅に合わせて画像サイズを設定
        ImageView image = (ImageView)view.findViewById(R.id.image_view);
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) image.getLayoutParams();
        // Integer division gives square cells that fill the width, e.g. 1080 / 3 = 360; with 7
        // columns the 2 leftover pixels are dropped. A column count of 0 throws an
        // ArithmeticException.
        param.width = mWidth / mColumnNum;
        param.height = mWidth / mColumnNum;
        image.setLayoutParams(param);

        PhotoViewHolder holder = new PhotoViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, final int position) {
        PhotoViewHolder itemHolder = (PhotoViewHolder)holder;

        final TimelinePost item = mDataList.get(position);
        String path;
        // A null or empty thumbnail path falls back to the full resource path, so every post still
        // gets an image.
        if (item.getResourceThumbnailPath() != null && !item.getResourceThumbnailPath().isEmpty()) {
            path = item.getResourceThumbnailPath();
        } else {
            path = item.getResourcePath();
        }

        // The path is appended to the server base URL with nothing in between, so the path must
        // carry its own leading separator if one is needed.
        String resourcePath = BuildConfig.SERVER_URL + path ;
        Log.d("TAG", "resource_path: " + resourcePath);

        Log.d("TAG", "data size : " + mDataList.size());

        // The source data is kept in the disk cache, and the placeholder shows until the load
        // finishes.
        Glide.with(itemHolder.itemView.getContext())
                .load(resourcePath)
                .fitCenter()
                .priority(Priority.HIGH)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener( new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model,
                                               Target<GlideDrawable> target,
                                               boolean isFirstResource) {
                        // Returning false leaves Glide's normal failure handling in place.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                                                   Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        Log.d("TAG","onResourceReadyCalled");
                        Log.d("TAG", "resources : width" + resource.getMinimumWidth() +" height: " +resource.getMinimumHeight());
                        Log.d("TAG", "Is Loaded from Cache = " + isFromMemoryCache);
                        Log.d("TAG", "Is First Time loaded = " + isFirstResource);

                        // Returning false lets Glide set the image on the target as usual; the
                        // listener only logs.
                        return false;
                    }
                })
                .placeholder(R.drawable.icon_picture)
                .into(itemHolder.imageView);

        // The listener is replaced on each bind, so a recycled cell reports the post and position
        // it was last bound to. With no listener set, taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    mListener.onSelectImage(item.getPostId(), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void setOnSelectImageListener(OnSelectImageListener listener) {
        mListener = listener;
    }

    /**
     * The held list is cleared and refilled in place. If postData is that same list, clear empties
     * it first and the grid shows no items.
     */
    public void reloadPostData(List<TimelinePost> postData){

        mDataList.clear();
        mDataList.addAll(postData);

        notifyDataSetChanged();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.image_view);
        }
    }

    /**
     * Receives the tapped post's id and its adapter position.
     */
    public interface OnSelectImageListener {
        void onSelectImage(int postId, int position);
    }
}
