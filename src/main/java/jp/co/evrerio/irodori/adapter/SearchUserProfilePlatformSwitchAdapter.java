/*
 * Extends the search profile adapter so that each post row is shown according to the platform the
 * post came from. The base bind runs first, and then this class changes visibility, text and click
 * handling on list rows. Google Play posts are shown with the full user details, and posts from
 * any other platform get a generic guest look.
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

public class SearchUserProfilePlatformSwitchAdapter extends SearchUserProfileAdapter {

    public SearchUserProfilePlatformSwitchAdapter(Context context, Profile profileData, List<TimelinePost> data, int column, int width, int userId) {
        super(context, profileData, data, column, width, userId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base bind must run first; the visibility and listener changes below then override
        // what it set.
        super.onBindViewHolder(holder, position);

        if (holder instanceof TimelineViewHolder ) {
            final TimelineViewHolder timelineViewHolder = (TimelineViewHolder)holder;
            // the first two rows are the header and the tab
            TimelinePost item = mDataList.get(position - 2);

            // only posts from platform 2 are shown with their user details
            if (item.getPlatform() == Constants.PLATFORM_APP_PASS) {
                // App Pass posts get the guest look, the same as unknown platforms.
                showGuestUser(timelineViewHolder);

            } else if (item.getPlatform() == Constants.PLATFORM_GOOGLE_PLAY){
                showGeneralUser(timelineViewHolder);

            } else {
                showGuestUser(timelineViewHolder);

            }
        }
    }

    /**
     * Hides the message, comment text and comment button and shows the guest name and a default
     * avatar. The name and avatar get empty click listeners, which replace any set earlier, so
     * taps on them do nothing.
     */
    private void showGuestUser(TimelineViewHolder timelineViewHolder) {
        timelineViewHolder.message.setVisibility(View.GONE);
        timelineViewHolder.userNameView.setVisibility(View.VISIBLE);
        timelineViewHolder.userNameView.setText(mContext.getString(R.string.guest_user));
        timelineViewHolder.userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        timelineViewHolder.allCommentShowText.setVisibility(View.GONE);
        timelineViewHolder.commentText.setVisibility(View.GONE);

        timelineViewHolder.profileImageView.setVisibility(View.VISIBLE);
        timelineViewHolder.profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // A bundled drawable is loaded in place of the user's profile image.
        Glide.with(timelineViewHolder.itemView.getContext())
                .load(R.drawable.thumbnail_def)
                .fitCenter()
                .dontAnimate()
                .into(timelineViewHolder.profileImageView);

        //「コメントする」「ブックマーク」ボタン表示
        timelineViewHolder.commentBtn.setVisibility(View.GONE);
        timelineViewHolder.bookmarkBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Holders are recycled, so a row last shown as a guest could still have views hidden; this
     * shows the message, name, avatar and both buttons again.
     */
    private void showGeneralUser(TimelineViewHolder timelineViewHolder) {
        timelineViewHolder.message.setVisibility(View.VISIBLE);
        timelineViewHolder.userNameView.setVisibility(View.VISIBLE);
        timelineViewHolder.profileImageView.setVisibility(View.VISIBLE);
        timelineViewHolder.commentBtn.setVisibility(View.VISIBLE);
        timelineViewHolder.bookmarkBtn.setVisibility(View.VISIBLE);
    }
}
