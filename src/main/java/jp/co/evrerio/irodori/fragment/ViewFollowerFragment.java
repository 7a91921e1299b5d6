/*
 * Shows the users who follow a given user. The user id is passed in the arguments under
 * KEY_USER_ID, and isFollow returning false makes the base class request followers. Tapping a user
 * in the list asks the hosting activity, through OnProfileChangeDisplayListener, to switch to that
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
 * フォローしてくれているユーザを閲覧するFragment
 */
public class ViewFollowerFragment extends ViewUserListFragment{

    private static final String TAG = ViewFollowerFragment.class.getSimpleName();
    private OnProfileChangeDisplayListener mListener;
    private OnTimelineBackBtnPress mBackListener;

    /**
     * ユーザID付きで生成
     * @param userId 渡すユーザID
     * @return プロフィールFragment
     */
    public static ViewFollowerFragment newInstance(int userId) {
        // The id goes into the arguments, where the base class reads it in onCreateView.
        ViewFollowerFragment fragment = new ViewFollowerFragment();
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
            // Both casts share one try block. If the activity implements neither, both listeners
            // stay null and taps are silently ignored.
            mListener = (OnProfileChangeDisplayListener) context;
            mBackListener = (OnTimelineBackBtnPress) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setToolbarTitle() {
        mToolbar.setTitle(getString(R.string.profile_user_follower_count_title));
    }

    @Override
    protected void initAdapter() {
        // FollowMode.FOLLOWER is passed to the adapter, in place of FOLLOWING as in the
        // followed-user list.
        mAdapter = new ViewUserAdapter(getActivity(), mDataList, FollowMode.FOLLOWER);
        mAdapter.setOnProfileViewRequestListener(new ViewUserAdapter.OnProfileViewRequestListener() {
            @Override
            public void onProfileViewClickListener(int userId, String userName) {
                Bundle bundle = new Bundle();
                // Same literal keys as the followed-user list, so both lists hand the activity
                // identical bundles.
                bundle.putInt("key_onchange_user_id", userId);
                bundle.putString("key_onchange_user_name", userName);
                if (mListener != null) {
                    mListener.onProfileChangeMode(Constants.MODE_PROFILE_USER_PROFILE, bundle);
                }
            }
        });
    }

    @Override
    protected boolean isFollow() {
        return false;
    }
}
