/*
 * Reuses ProfileDetailPostFragment for one post id passed in the arguments and overrides only the
 * two callbacks that leave the screen, both of which go through listeners taken from the host in
 * onAttach.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.model.retrofit.PostUser;

/**
 * Single-post detail inside the timeline flow. Mode 6 switches to the poster's profile, and back
 * goes to onTimelineBack.
 */
public class TimelineDetailPostFragment extends ProfileDetailPostFragment {

    private OnChangeDisplayListener mListener;
    private OnTimelineBackBtnPress mBackListener;

    public static TimelineDetailPostFragment newInstance(int postId) {
        Bundle args = new Bundle();
        args.putInt(KEY_POST_ID, postId);
        TimelineDetailPostFragment fragment = new TimelineDetailPostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host missing either interface logs a ClassCastException; listeners whose cast
            // failed stay null and their actions become no-ops.
            mListener = (OnChangeDisplayListener) context;
            mBackListener = (OnTimelineBackBtnPress) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void tapMethod() {
        Bundle detailFragmentBundle = new Bundle();
        // The post is read from index 0 of mDataList, so this needs the post loaded first; on an
        // empty list get(0) throws IndexOutOfBoundsException.
        PostUser user = mDataList.get(0).getUser();
        detailFragmentBundle.putInt("key_onchange_user_id", user.getUserId());
        detailFragmentBundle.putString("key_onchange_user_name", user.getUserName());
        if (mListener != null) {
            mListener.onChangeMode(Constants.MODE_TIMELINE_USER_PROFILE, detailFragmentBundle);
        }
    }

    @Override
    protected void onBackBtn() {
        if (mBackListener != null) {
            mBackListener.onTimelineBack();
        }
    }
}
