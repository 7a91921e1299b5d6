/*
 * Shows the bookmark list inside the profile flow, and turns its taps and back presses into calls
 * on the host activity, which then switches the displayed profile screen.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.co.evrerio.irodori.helper.Constants;

public class ProfileBookmarkFragment extends BookmarkFragment {

    private OnProfileChangeDisplayListener mListener;
    private OnProfileBackBtnPress mBackListener;

    public static ProfileBookmarkFragment newInstance() {

        ProfileBookmarkFragment fragment = new ProfileBookmarkFragment();
        return fragment;
    }

    /**
     * The casts run in order, so a host that implements only the first interface keeps mListener
     * set and mBackListener null. The caught exception leaves any unset listener null, and the
     * null checks below then skip the call.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnProfileChangeDisplayListener) context;
            mBackListener = (OnProfileBackBtnPress) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void tapMethod(int position) {
        if (mListener != null) {
            Bundle fragmentBundle = new Bundle();
            // The tapped row's post id travels under key_onchange_post_id, and the host opens it
            // as MODE_PROFILE_DETAIL_POST.
            fragmentBundle.putInt("key_onchange_post_id", mDataList.get(position).getPostId());
            mListener.onProfileChangeMode(Constants.MODE_PROFILE_DETAIL_POST, fragmentBundle);
        }
    }

    @Override
    protected void onBackBtn() {
        if (mBackListener != null) {
            mBackListener.onProfileBack();
        }
    }
}
