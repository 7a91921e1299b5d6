/*
 * Shows a user profile inside the profile flow and converts its button and row taps into mode
 * changes sent to the host activity, each with a Bundle of key_onchange_ values. The follower and
 * following lists open only when the matching count is present and non-zero.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.co.evrerio.irodori.helper.Constants;

public class ProfileUserProfileFragment extends UserProfileFragment {

    private OnProfileChangeDisplayListener mListener;
    private OnProfileBackBtnPress mBackListener;

    /**
     * The user id and name are stored under KEY_USER_ID and KEY_USER_NAME, the same keys that
     * onTapMethod reads from tapped rows.
     */
    public static ProfileUserProfileFragment newInstance(int userId, String userName) {

        Bundle args = new Bundle();
        args.putInt(KEY_USER_ID, userId);
        args.putString(KEY_USER_NAME, userName);
        ProfileUserProfileFragment fragment = new ProfileUserProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Ordered casts: a host that lacks an interface leaves that listener null, and the guarded
        // calls below are then skipped.
        try {
            mListener = (OnProfileChangeDisplayListener) context;
            mBackListener = (OnProfileBackBtnPress) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClickBookmarkBtn() {
        // The bundle comes from the base class's bookmarkModeShow and is passed to the host
        // unchanged.
        if (mListener != null) {
            mListener.onProfileChangeMode(Constants.MODE_PROFILE_BOOKMARK, super.bookmarkModeShow());
        }
    }

    @Override
    protected void onClickFollowerBtn() {
        // The null check must come first, because comparing the boxed count with 0 unboxes it and
        // would throw on null. With 0 followers the tap does nothing.
        if (mProfile.getFollowers() != null && mProfile.getFollowers() != 0) {
            if (mListener != null) {
                Bundle fragmentBundle = new Bundle();
                // mUserId is the profile shown here, so the host opens the follower list of this
                // user.
                fragmentBundle.putInt("key_onchange_user_id", mUserId);
                mListener.onProfileChangeMode(Constants.MODE_VIEW_FOLLOWER, fragmentBundle);
            }
        }
    }

    @Override
    protected void onClickFollowingBtn() {
        // Same guard as the follower button, applied to the follows count.
        if (mProfile.getFollows() != null && mProfile.getFollows() != 0) {
            if (mListener != null) {
                Bundle fragmentBundle = new Bundle();
                fragmentBundle.putInt("key_onchange_user_id", mUserId);
                mListener.onProfileChangeMode(Constants.MODE_VIEW_FOLLOWING, fragmentBundle);
            }
        }
    }

    @Override
    protected void onTapMethod(Bundle args, int selectTab) {
        if (mListener != null) {
            // A tap from the grid tab opens a post, one from the list tab opens a user, and other
            // values are ignored. Values move from key_post_id and key_user_id to the key_onchange_
            // keys the host reads.
            if (selectTab == TAB_GRID_MODE) {
                int postId = args.getInt(KEY_POST_ID);
                Bundle detailFragmentBundle = new Bundle();
                detailFragmentBundle.putInt("key_onchange_post_id", postId);
                mListener.onProfileChangeMode(Constants.MODE_PROFILE_DETAIL_POST, detailFragmentBundle);
            } else if (selectTab == TAB_DETAIL_LIST_MODE) {
                int userId = args.getInt(KEY_USER_ID);
                // getString returns null when the tapped row carries no name, and that null is
                // passed on as it is.
                String userName = args.getString(KEY_USER_NAME);

                Bundle detailFragmentBundle = new Bundle();
                detailFragmentBundle.putInt("key_onchange_user_id", userId);
                detailFragmentBundle.putString("key_onchange_user_name", userName);
                mListener.onProfileChangeMode(Constants.MODE_PROFILE_USER_PROFILE, detailFragmentBundle);
            }
        }
    }

    @Override
    protected void onClickBackBtn() {
        if (mBackListener != null) {
            mBackListener.onProfileBack();
        }
    }

}
