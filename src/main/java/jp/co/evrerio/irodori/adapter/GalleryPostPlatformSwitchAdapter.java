/*
 * Reworks each gallery post row after the base adapter has bound it, choosing a layout by the
 * post's platform. App-pass posts and posts from unknown platforms are shown as a guest: no
 * message or comments, a guest label, a default avatar, and name and avatar taps that do nothing.
 * Google Play posts get the full layout. The follow control appears only on other users' posts
 * when the follow flag is set. Because these changes run after super.onBindViewHolder, they
 * override whatever the base bind set on the same views.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.model.retrofit.Post;

public class GalleryPostPlatformSwitchAdapter extends GalleryPostAdapter {

    public GalleryPostPlatformSwitchAdapter(Context context, GalleryPostAdapterListener listener, ArrayList<Post> dataList, boolean isFollow) {
        super(context, listener, dataList, isFollow);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Post data = mDataList.get(position);
        // Any platform value other than the two constants takes the guest layout.
        if(data.getPlatform() == Constants.PLATFORM_APP_PASS){
            showGuestUser(holder, data);
        } else if (data.getPlatform() == Constants.PLATFORM_GOOGLE_PLAY) {
            showGeneralUser(holder, data);
        } else {
            // unknown platform
            showGuestUser(holder, data);
        }
    }

    private void showGuestUser(ViewHolder holder, Post data) {
        holder.message.setVisibility(View.GONE);
        holder.userNameView.setVisibility(View.VISIBLE);
        holder.userNameView.setText(mContext.getString(R.string.guest_user));
        // A no-op listener replaces any handler the base bind attached, so tapping a guest's name
        // opens nothing.
        holder.userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });
        holder.allCommentShowText.setVisibility(View.GONE);
        holder.commentText.setVisibility(View.GONE);
        holder.profileImageView.setVisibility(View.VISIBLE);
        holder.profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });

        // if guest user, name, thumbnail = nil
        Glide.with(holder.itemView.getContext())
                .load(R.drawable.thumbnail_def)
                .fitCenter()
                .dontAnimate()
                .into(holder.profileImageView);


        // INVISIBLE, not GONE, keeps the follow control's space, so the row layout does not shift
        // between guest and general rows.
        holder.followText.setVisibility(View.INVISIBLE);
        holder.commentBtn.setVisibility(View.GONE);
        holder.bookmarkBtn.setVisibility(View.VISIBLE);
    }

    private void showGeneralUser(ViewHolder holder, Post data) {
        holder.message.setVisibility(View.VISIBLE);
        holder.userNameView.setVisibility(View.VISIBLE);
        holder.profileImageView.setVisibility(View.VISIBLE);
        // The follow control shows only when the post belongs to someone other than the stored
        // current user and the adapter was built with the follow flag.
        if (AppPreference.getUserId(mContext) != data.getUser().getUserId() && mFollowFlag) {
            holder.followText.setVisibility(View.VISIBLE);
        } else {
            // own post(self) or dont want show a follow btn
            holder.followText.setVisibility(View.INVISIBLE);
        }
        holder.commentBtn.setVisibility(View.VISIBLE);
        holder.bookmarkBtn.setVisibility(View.VISIBLE);
    }
}
