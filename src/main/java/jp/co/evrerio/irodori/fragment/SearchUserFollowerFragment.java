/*
 * Lists the followers of one user inside the search flow by filling ViewUserListFragment's hooks.
 * newInstance stores the user id under KEY_USER_ID, and initAdapter builds a FOLLOWER-mode adapter
 * whose profile taps switch the search screen to user-profile mode.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.ViewUserAdapter;
import jp.co.evrerio.irodori.helper.Constants;

/**
 * ユーザ検索->ユーザ一覧画面 フォロワー
 */

public class SearchUserFollowerFragment extends ViewUserListFragment {
    private OnSearchChangeDisplayListener mListener;
    private OnSearchBackBtnPress mBackListener;

    public static SearchUserFollowerFragment newInstance(int userId) {
        SearchUserFollowerFragment fragment = new SearchUserFollowerFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_USER_ID, userId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // Both casts share one try, so a failed cast leaves the remaining listener null and
            // only prints the error.
            mListener = (OnSearchChangeDisplayListener) context;
            mBackListener = (OnSearchBackBtnPress) context;
        }catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isFollow() {
        // Returns false, the value this follower screen gives the base class's isFollow hook.
        return false;
    }

    @Override
    protected void setToolbarTitle() {
        mToolbar.setTitle(getString(R.string.profile_user_follower_count_title));
    }

    @Override
    protected void initAdapter() {
        mAdapter = new ViewUserAdapter(getActivity(), mDataList, FollowMode.FOLLOWER);
        mAdapter.setOnProfileViewRequestListener(new ViewUserAdapter.OnProfileViewRequestListener() {
            @Override
            public void onProfileViewClickListener(int id, String name) {
                // Uses the same key strings as the post list's profile tap; the null check covers
                // a context that failed the cast in onAttach.
                Bundle args = new Bundle();
                args.putInt("key_onchange_user_id", id);
                args.putString("key_onchange_user_name", name);
                if(mListener != null){
                    mListener.onSearchChangeMode(Constants.MODE_SEARCH_USER_PROFILE, args);
                }
            }
        });
    }
}
