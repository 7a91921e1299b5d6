/*
 * Timeline adapter that re-adjusts each bound row according to the post's platform flag, after the
 * base TimelineAdapter has done its normal binding. PLATFORM_APP_PASS and any value other than
 * PLATFORM_GOOGLE_PLAY get the guest presentation; PLATFORM_GOOGLE_PLAY gets the general-user one.
 * Both presentations also read the viewer's UserStatus from AppPreference on every bind. When the
 * viewer is not logged in or is restricted, they hide the interaction controls. Because everything
 * here runs after super, these settings win over whatever the base set.
 */
package jp.co.evrerio.irodori.adapter;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.model.UserStatus;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;

/*
投稿のプラットフォームフラグ値に応じて表示動作を変更するタイムラインアダプタ
現時点では、ゲストユーザーとログインユーザーのプラットフォーム問わずユーザーの場合で分岐
ゲストユーザーの場合は、フォロー、コメント、ブックマーク、ライクメニュー、コメント全件表示ボタンを非表示に。
 */
public class TimelinePlatformSwitchAdapter extends TimelineAdapter {
    public TimelinePlatformSwitchAdapter(Context context, ArrayList<TimelinePost> list, int displayWidthPx, int mode) {
        super(context, list, displayWidthPx, mode);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Must run first: the changes below only override the base binding if they come after it.
        super.onBindViewHolder(holder, position);

        // Positions map straight to mDataList here, with no header offset.
        TimelinePost post = mDataList.get(position);

        if (post.getPlatform() == Constants.PLATFORM_APP_PASS) {
            showGuestUser(holder, post);
        } else if(post.getPlatform() == Constants.PLATFORM_GOOGLE_PLAY){
            showGeneralUser(holder, post);
        } else {
            //valueがデフォルト0の場合とかはこっち。とりあえずゲストユーザー表示と同じにした
            showGuestUser(holder, post);
        }

    }

    /**
     * Masks the poster's identity. The name text becomes the guest label, the avatar becomes the
     * bundled default thumbnail, and the message, comment text and all-comments link are hidden.
     */
    private void showGuestUser(ViewHolder holder, TimelinePost post) {
        UserStatus status = AppPreference.getUserStatus(mContext);
        boolean isNotLoggedInOrRestricted = (status == UserStatus.NO_LOGIN || status == UserStatus.RESTRICTED);

        holder.message.setVisibility(View.GONE);
        holder.userNameView.setVisibility(View.VISIBLE);
        holder.userNameView.setText(mContext.getString(R.string.guest_user));
        // The empty listener replaces any listener the base attached, so tapping the guest name
        // still consumes the tap but does nothing.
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

        // Loading the bundled drawable into the avatar replaces any user image the base put there.
        Glide.with(holder.itemView.getContext())
                .load(R.drawable.thumbnail_def)
                .fitCenter()
                .dontAnimate()
                .into(holder.profileImageView);

        // For a logged-in, unrestricted viewer the follow, comment, bookmark and like controls
        // keep whatever the base binding gave them; only the other statuses hide them here.
        if (isNotLoggedInOrRestricted) {
            holder.followText.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);
            holder.bookmarkBtn.setVisibility(View.GONE);
            holder.likeBtn.setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.menu_btn).setVisibility(View.GONE);
            holder.allCommentShowText.setVisibility(View.GONE);
        }

    }

    /**
     * Unlike the guest path, this keeps the real name and avatar. It disables them for viewers who
     * aren't logged in or are restricted, so taps on them are ignored.
     */
    private void showGeneralUser(ViewHolder holder, TimelinePost post) {
        UserStatus status = AppPreference.getUserStatus(mContext);
        boolean isNotLoggedInOrRestricted = status == UserStatus.NO_LOGIN || status == UserStatus.RESTRICTED;

        holder.message.setVisibility(View.VISIBLE);
        holder.userNameView.setVisibility(View.VISIBLE);
        holder.userNameView.setEnabled(!isNotLoggedInOrRestricted);
        holder.profileImageView.setVisibility(View.VISIBLE);
        holder.profileImageView.setEnabled(!isNotLoggedInOrRestricted);
        // The follow label shows only on other users' posts and only while onFollowFlag is set.
        // INVISIBLE keeps the label's space in the row, unlike GONE.
        if (AppPreference.getUserId(mContext) != post.getUserId() && onFollowFlag) {
            holder.followText.setVisibility(View.VISIBLE);
        } else {
            holder.followText.setVisibility(View.INVISIBLE);
        }

        // Applied last, so it overrides the follow label set just above. For example, a restricted
        // viewer on someone else's post gets VISIBLE and then GONE.
        if (isNotLoggedInOrRestricted) {
            holder.followText.setVisibility(View.GONE);
            holder.commentBtn.setVisibility(View.GONE);
            holder.bookmarkBtn.setVisibility(View.GONE);
            holder.likeBtn.setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.menu_btn).setVisibility(View.GONE);
            holder.commentText.setVisibility(View.GONE);
            holder.allCommentShowText.setVisibility(View.GONE);
        }

    }
}
