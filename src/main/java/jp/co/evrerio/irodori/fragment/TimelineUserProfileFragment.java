/*
 * Timeline-flow variant of UserProfileFragment: follower, following, bookmark, post and user taps
 * become mode changes on the host's OnChangeDisplayListener, and back goes to
 * OnTimelineBackBtnPress. It mirrors the search profile fragment except for the listener types and
 * the TIMELINE mode constants.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.co.evrerio.irodori.helper.Constants;

/**
 * User profile inside the timeline flow: 6 user, 7 post, 8 followers, 9 following, 10 bookmarks.
 */
public class TimelineUserProfileFragment extends UserProfileFragment {

    private OnChangeDisplayListener mListener;
    private OnTimelineBackBtnPress mBackListener;

    /**
     * Id and name are kept in the arguments bundle, which the system restores if it recreates the
     * fragment.
     */
    public static TimelineUserProfileFragment newInstance(int userId, String userName) {

        Bundle args = new Bundle();
        args.putInt(KEY_USER_ID, userId);
        args.putString(KEY_USER_NAME, userName);
        TimelineUserProfileFragment fragment = new TimelineUserProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // One try covers both casts, so a failing first cast leaves both null, while a failing
            // second cast keeps only navigation working.
            mListener = (OnChangeDisplayListener) context;
            mBackListener = (OnTimelineBackBtnPress) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClickBookmarkBtn() {
        if (mListener != null) {
            // The bundle comes from the parent's bookmarkModeShow and is passed on unchanged.
            mListener.onChangeMode(Constants.MODE_TIMELINE_BOOKMARK, super.bookmarkModeShow());
        }
    }

    @Override
    protected void onClickFollowerBtn() {
        // Checking null before != 0 avoids an unboxing NullPointerException; with zero or unknown
        // followers the tap is ignored, and the same rule guards the following button.
        if (mProfile.getFollowers() != null && mProfile.getFollowers() != 0) {
            if (mListener != null) {
                Bundle fragmentBundle = new Bundle();
                fragmentBundle.putInt("key_onchange_user_id", mUserId);
                mListener.onChangeMode(Constants.MODE_TIMELINE_USER_FOLLOWER, fragmentBundle);
            }
        }
    }

    @Override
    protected void onClickFollowingBtn() {
        if (mProfile.getFollows() != null && mProfile.getFollows() != 0) {
            if (mListener != null) {
                Bundle fragmentBundle = new Bundle();
                fragmentBundle.putInt("key_onchange_user_id", mUserId);
                mListener.onChangeMode(Constants.MODE_TIMELINE_USER_FOLLOWING, fragmentBundle);
            }
        }
    }

    @Override
    protected void onTapMethod(Bundle args, int selectTab) {
        if (mListener != null) {
            // The tab decides the target: grid mode opens the tapped post, detail-list mode opens
            // the profile named in args, and other tabs do nothing.
            if (selectTab == TAB_GRID_MODE) {
                Bundle detailFragmentBundle = new Bundle();
                detailFragmentBundle.putInt("key_onchange_post_id", args.getInt(KEY_POST_ID));
                mListener.onChangeMode(Constants.MODE_TIMELINE_DETAIL_POST, detailFragmentBundle);
            } else if (selectTab == TAB_DETAIL_LIST_MODE) {
                Bundle detailFragmentBundle = new Bundle();
                detailFragmentBundle.putInt("key_onchange_user_id", args.getInt(KEY_USER_ID));
                detailFragmentBundle.putString("key_onchange_user_name", args.getString(KEY_USER_NAME));
                mListener.onChangeMode(Constants.MODE_TIMELINE_USER_PROFILE, detailFragmentBundle);
            }
        }
    }

    @Override
    protected void onClickBackBtn() {
        if (mBackListener != null) {
            mBackListener.onTimelineBack();
        }
    }

}
