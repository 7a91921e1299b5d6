/*
 * Following list of one user in the timeline flow, built on ViewFollowedUserFragment; only adapter
 * creation changes, so tapping a row sends that user's id and name to the host as a timeline
 * profile mode change.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.co.evrerio.irodori.adapter.ViewUserAdapter;
import jp.co.evrerio.irodori.helper.Constants;

/**
 * タイムライン->フォロー一覧。ユーザをタップするとプロフィール(mode 6)へ
 */
public class TimelineUserFollowingFragment extends ViewFollowedUserFragment {

    private OnChangeDisplayListener mListener;

    public static TimelineUserFollowingFragment newInstance(int userId) {
        TimelineUserFollowingFragment fragment = new TimelineUserFollowingFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement OnChangeDisplayListener the cast fails, the trace is
        // printed and mListener stays null.
        try {
            mListener = (OnChangeDisplayListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initAdapter() {
        // FOLLOWING tells the shared ViewUserAdapter which list it renders; the follower screen
        // builds the same adapter with FOLLOWER.
        mAdapter = new ViewUserAdapter(getActivity(), mDataList, FollowMode.FOLLOWING);
        mAdapter.setOnProfileViewRequestListener(new ViewUserAdapter.OnProfileViewRequestListener() {
            @Override
            public void onProfileViewClickListener(int userId, String userName) {
                Bundle bundle = new Bundle();
                bundle.putInt("key_onchange_user_id", userId);
                bundle.putString("key_onchange_user_name", userName);
                if (mListener != null) {
                    mListener.onChangeMode(Constants.MODE_TIMELINE_USER_PROFILE, bundle);
                }
            }
        });
    }
}
