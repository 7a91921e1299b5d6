/*
 * Profile timeline adapter that, after the base binding, adjusts timeline rows by the post's
 * platform flag. The header, the tab row and grid cells are left untouched. PLATFORM_APP_PASS and
 * any unrecognised flag give a guest row; PLATFORM_GOOGLE_PLAY gives a general row. Unlike the
 * main timeline switch adapter, it does not consult the viewer's login status. Its guest rows hide
 * the comment button but force the bookmark button visible.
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

public class TimelineUserProfilePlatformSwitchAdapter extends TimelineUserProfileAdapter {
    public TimelineUserProfilePlatformSwitchAdapter(Context context, Profile profileData, List<TimelinePost> datalist, int columnNum, int width, int userId) {
        super(context, profileData, datalist, columnNum, width, userId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (holder instanceof TimelineViewHolder) {
            //minus2 because we have header and tab layout
            TimelineViewHolder timelineHolder = (TimelineViewHolder) holder;
            // Row 0 is the header and row 1 the tab switcher, so adapter position 5 reads
            // mDataList index 3.
            TimelinePost post = mDataList.get(position - 2);

            if (post.getPlatform() == Constants.PLATFORM_APP_PASS) {
                showGuestUser(timelineHolder);
            } else if(post.getPlatform() == Constants.PLATFORM_GOOGLE_PLAY){
                showGeneralUser(timelineHolder);
            } else {
                //valueがデフォルト0の場合とかはこっち。とりあえずゲストユーザー表示と同じにした
                showGuestUser(timelineHolder);
            }

        }

    }

    /**
     * Replaces the name with the guest label and swaps in the default avatar. The empty click
     * listeners replace any the base set, so taps on name or avatar do nothing.
     */
    private void showGuestUser(TimelineViewHolder holder) {

        holder.message.setVisibility(View.GONE);
        holder.userNameView.setVisibility(View.VISIBLE);
        holder.userNameView.setText(mContext.getString(R.string.guest_user));
        holder.userNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            holder.allCommentShowText.setVisibility(View.GONE);
            holder.commentText.setVisibility(View.GONE);
            holder.profileImageView.setVisibility(View.VISIBLE);
            holder.profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        // Loads the bundled default thumbnail over any avatar the base binding requested.
        Glide.with(holder.itemView.getContext())
                .load(R.drawable.thumbnail_def)
                .fitCenter()
                .dontAnimate()
                .into(holder.profileImageView);

        // Comments are removed for guest posts, while bookmarking stays available.
        holder.commentBtn.setVisibility(View.GONE);
        holder.bookmarkBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Sets every view the guest path can hide back to VISIBLE, so the outcome does not depend on
     * what a recycled holder showed before.
     */
    private void showGeneralUser(TimelineViewHolder holder) {
        holder.message.setVisibility(View.VISIBLE);
        holder.userNameView.setVisibility(View.VISIBLE);
        holder.profileImageView.setVisibility(View.VISIBLE);
        holder.commentBtn.setVisibility(View.VISIBLE);
        holder.bookmarkBtn.setVisibility(View.VISIBLE);
    }
}
