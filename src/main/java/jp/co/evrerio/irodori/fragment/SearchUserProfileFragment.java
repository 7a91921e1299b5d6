/*
 * Profile screen used inside the search flow: it keeps the parent's profile behaviour and turns
 * buttons and taps into mode changes sent to the hosting activity through
 * OnSearchChangeDisplayListener, or into a back request through OnSearchBackBtnPress. The target
 * screen's ids travel in a Bundle under the key_onchange_ keys, and the host decides which
 * fragment to show next.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.co.evrerio.irodori.helper.Constants;

/**
 * User profile inside the search flow: 1 user, 2 post, 3 followers, 4 following, 17 bookmarks.
 */
public class SearchUserProfileFragment extends UserProfileFragment {

    private OnSearchChangeDisplayListener mListener;
    private OnSearchBackBtnPress mBackListener;

    /**
     * User id and name go into the arguments bundle under the parent's keys, so the system
     * restores them if it recreates the fragment.
     */
    public static SearchUserProfileFragment newInstance(int userId, String userName) {

        Bundle args = new Bundle();
        args.putInt(KEY_USER_ID, userId);
        args.putString(KEY_USER_NAME, userName);
        SearchUserProfileFragment fragment = new SearchUserProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts share one try: if the first fails the second is skipped and both
            // listeners stay null; if only the second fails, navigation works but back presses are
            // ignored.
            mListener = (OnSearchChangeDisplayListener) context;
            mBackListener = (OnSearchBackBtnPress) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClickBookmarkBtn() {
        if (mListener != null) {
            mListener.onSearchChangeMode(Constants.MODE_SEARCH_BOOKMARK, super.bookmarkModeShow());
        }
    }

    @Override
    protected void onClickFollowerBtn() {
        // The null check must come first because comparing the Integer with 0 unboxes it; a count
        // of null or 0 makes the button do nothing.
        if (mProfile.getFollowers() != null && mProfile.getFollowers() != 0) {
            if (mListener != null) {
                Bundle fragmentBundle = new Bundle();
                fragmentBundle.putInt("key_onchange_user_id", mUserId);
                mListener.onSearchChangeMode(Constants.MODE_SEARCH_USER_FOLLOWER, fragmentBundle);
            }
        }
    }

    @Override
    protected void onClickFollowingBtn() {
        if (mProfile.getFollows() != null && mProfile.getFollows() != 0) {
            if (mListener != null) {
                Bundle fragmentBundle = new Bundle();
                fragmentBundle.putInt("key_onchange_user_id", mUserId);
                mListener.onSearchChangeMode(Constants.MODE_SEARCH_USER_FOLLOWING, fragmentBundle);
            }
        }
    }

    @Override
    protected void onTapMethod(Bundle args, int selectTab) {
        if (mListener != null) {
            // Grid taps open the post by its id, detail-list taps open the profile of the user
            // carried in args, and any other tab value is ignored.
            if (selectTab == TAB_GRID_MODE) {
                Bundle detailFragmentBundle = new Bundle();
                detailFragmentBundle.putInt("key_onchange_post_id", args.getInt(KEY_POST_ID));
                mListener.onSearchChangeMode(Constants.MODE_SEARCH_DETAIL_POST, detailFragmentBundle);
            } else if (selectTab == TAB_DETAIL_LIST_MODE) {
                Bundle detailFragmentBundle = new Bundle();
                detailFragmentBundle.putInt("key_onchange_user_id", args.getInt(KEY_USER_ID));
                detailFragmentBundle.putString("key_onchange_user_name", args.getString(KEY_USER_NAME));
                mListener.onSearchChangeMode(Constants.MODE_SEARCH_USER_PROFILE, detailFragmentBundle);
            }
        }
    }

    @Override
    protected void onClickBackBtn() {
        if (mBackListener != null) {
            mBackListener.onSearchBack();
        }
    }

}
