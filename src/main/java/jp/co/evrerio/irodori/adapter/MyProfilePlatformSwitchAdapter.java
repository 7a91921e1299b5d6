/*
 * Extends the own-profile adapter so that list-style timeline rows look different by post
 * platform. After the full parent bind, each timeline row is matched to its post. App-pass posts
 * and posts from unknown platforms get a guest look: hidden message and comments, a guest label, a
 * default avatar, inert name and avatar taps, and no comment button. Google Play posts have their
 * views made visible again. Header, tab and grid rows are not changed.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.model.retrofit.Profile;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;

public class MyProfilePlatformSwitchAdapter extends MyProfileAdapter {
    public MyProfilePlatformSwitchAdapter(Context context, Profile profileData, List<TimelinePost> timelineDataList, int columnNum, int width) {
        super(context, profileData, timelineDataList, columnNum, width);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Only list-style timeline rows depend on platform; grid cells and the header rows are
        // left as the parent bound them.
        if (holder instanceof RecyclerViewWithHeaderBaseAdapter.TimelineViewHolder) {

            RecyclerViewWithHeaderBaseAdapter.TimelineViewHolder timelineViewHolder = (RecyclerViewWithHeaderBaseAdapter.TimelineViewHolder) holder;

            // skip the header and tab rows
            TimelinePost data = mDataList.get(position - 2);

            // Any platform value other than the two constants falls through to the guest layout.
            if (data.getPlatform() == Constants.PLATFORM_APP_PASS) {
                showGuestUser(timelineViewHolder);
            } else if (data.getPlatform() == Constants.PLATFORM_GOOGLE_PLAY) {
                showGeneralUser(timelineViewHolder);
            } else {
                // unknown platform
                showGuestUser(timelineViewHolder);
            }
        }
    }

    /**
     * Unlike the gallery version, there is no follow control to hide here; only the comment button
     * is removed.
     */
    private void showGuestUser(RecyclerViewWithHeaderBaseAdapter.TimelineViewHolder timelineViewHolder) {
        timelineViewHolder.message.setVisibility(View.GONE);
        timelineViewHolder.userNameView.setVisibility(View.VISIBLE);
        timelineViewHolder.userNameView.setText(mContext.getString(R.string.guest_user));
        timelineViewHolder.userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });
        timelineViewHolder.allCommentShowText.setVisibility(View.GONE);
        timelineViewHolder.commentText.setVisibility(View.GONE);
        timelineViewHolder.profileImageView.setVisibility(View.VISIBLE);
        timelineViewHolder.profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });

        // if guest user, name, thumbnail = nil
        Glide.with(timelineViewHolder.itemView.getContext())
                .load(R.drawable.thumbnail_def)
                .fitCenter()
                .dontAnimate()
                .into(timelineViewHolder.profileImageView);


        timelineViewHolder.commentBtn.setVisibility(View.GONE);
        timelineViewHolder.bookmarkBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Only visibility is set here; the name text, avatar image and click handlers stay as the
     * earlier super.onBindViewHolder call left them.
     */
    private void showGeneralUser(RecyclerViewWithHeaderBaseAdapter.TimelineViewHolder timelineViewHolder) {
        timelineViewHolder.message.setVisibility(View.VISIBLE);
        timelineViewHolder.userNameView.setVisibility(View.VISIBLE);
        timelineViewHolder.profileImageView.setVisibility(View.VISIBLE);
        timelineViewHolder.commentBtn.setVisibility(View.VISIBLE);
        timelineViewHolder.bookmarkBtn.setVisibility(View.VISIBLE);
    }
}
