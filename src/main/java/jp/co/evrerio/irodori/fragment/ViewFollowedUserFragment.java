/*
 * Shows the users that a given user follows. newInstance stores the id under KEY_USER_ID in the
 * arguments, where ViewUserListFragment reads it in onCreateView. isFollow returning true makes
 * the base class request follows. Tapping a user asks the hosting activity to switch to that
 * user's profile.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.ViewUserAdapter;
import jp.co.evrerio.irodori.helper.Constants;

/**
 * フォローしているユーザを閲覧するFragment
 */
public class ViewFollowedUserFragment extends ViewUserListFragment{

    private static final String TAG = ViewFollowedUserFragment.class.getSimpleName();

    private OnProfileChangeDisplayListener mListener;
    private OnTimelineBackBtnPress mBackListener;

    /**
     * ユーザID付きで生成
     * @param userId 渡すユーザID
     * @return プロフィールFragment
     */
    public static ViewFollowedUserFragment newInstance(int userId) {
        // The id travels in the arguments bundle, so it is kept if the fragment is recreated.
        ViewFollowedUserFragment fragment = new ViewFollowedUserFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_USER_ID, userId);
        fragment.setArguments(args);
        Log.d(TAG,"user id: " + userId);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts share one try block. If the first fails, neither listener is set; if only
            // the second fails, mListener is set and mBackListener stays null. The error is only
            // printed.
            mListener = (OnProfileChangeDisplayListener) context;
            mBackListener = (OnTimelineBackBtnPress) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setToolbarTitle() {
        mToolbar.setTitle(getString(R.string.profile_user_following_count_title));
    }

    @Override
    protected void initAdapter() {
        // アダプターの初期化
        mAdapter = new ViewUserAdapter(getActivity(), mDataList, FollowMode.FOLLOWING);
        // The two bundle keys are string literals, so whatever reads them on the other side must
        // use the same literals.
        mAdapter.setOnProfileViewRequestListener(new ViewUserAdapter.OnProfileViewRequestListener() {
            @Override
            public void onProfileViewClickListener(int userId, String userName) {
                Bundle bundle = new Bundle();
                bundle.putInt("key_onchange_user_id", userId);
                bundle.putString("key_onchange_user_name", userName);
                // With no listener, because the activity did not implement the interface, a tap
                // does nothing.
                if (mListener != null) {
                    mListener.onProfileChangeMode(Constants.MODE_PROFILE_USER_PROFILE, bundle);
                }
            }
        });
    }

    @Override
    protected boolean isFollow() {
        return true;
    }
}
