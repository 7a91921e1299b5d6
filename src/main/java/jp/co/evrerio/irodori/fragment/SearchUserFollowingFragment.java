/*
 * Following list for one user inside the search flow; it reuses ViewFollowedUserFragment and
 * replaces only adapter creation, so a tapped row hands that user's id and name to the hosting
 * activity as a search-profile mode change.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.co.evrerio.irodori.adapter.ViewUserAdapter;
import jp.co.evrerio.irodori.helper.Constants;

/**
 * ユーザ検索->フォロー一覧。ユーザをタップするとプロフィール(mode 1)へ
 */
public class SearchUserFollowingFragment extends ViewFollowedUserFragment {

    private OnSearchChangeDisplayListener mListener;

    public static SearchUserFollowingFragment newInstance(int userId) {
        SearchUserFollowingFragment fragment = new SearchUserFollowingFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement OnSearchChangeDisplayListener only gets the trace
            // printed; mListener then stays null and row taps do nothing.
            mListener = (OnSearchChangeDisplayListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initAdapter() {
        // FOLLOWING mode is passed to the adapter, and the bundle keys below are the same ones the
        // other profile-opening fragments send.
        mAdapter = new ViewUserAdapter(getActivity(), mDataList, FollowMode.FOLLOWING);
        mAdapter.setOnProfileViewRequestListener(new ViewUserAdapter.OnProfileViewRequestListener() {
            @Override
            public void onProfileViewClickListener(int userId, String userName) {
                Bundle bundle = new Bundle();
                bundle.putInt("key_onchange_user_id", userId);
                bundle.putString("key_onchange_user_name", userName);
                if (mListener != null) {
                    mListener.onSearchChangeMode(Constants.MODE_SEARCH_USER_PROFILE, bundle);
                }
            }
        });
    }
}
