/*
 * Shows one post inside the profile flow, reusing GalleryPostFragment. Its author tap, back press
 * and toolbar title are rerouted to profile-specific behaviour through the host activity.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.model.retrofit.PostUser;

public class ProfileDetailPostFragment extends GalleryPostFragment {

    private OnProfileChangeDisplayListener mListener;
    private OnProfileBackBtnPress mBackListener;

    public static ProfileDetailPostFragment newInstance(int postId) {

        Bundle args = new Bundle();
        // The post id goes in the arguments under KEY_POST_ID, so it is still there when the
        // fragment is re-created.
        args.putInt(KEY_POST_ID, postId);
        ProfileDetailPostFragment fragment = new ProfileDetailPostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Ordered casts: a host that lacks an interface leaves that listener null, and the
        // matching action then does nothing.
        try {
            mListener = (OnProfileChangeDisplayListener) context;
            mBackListener = (OnProfileBackBtnPress) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void tapMethod() {
        Bundle detailFragmentBundle = new Bundle();
        // The author is taken from the first entry of mDataList, so the post must already be
        // loaded; an empty list throws IndexOutOfBoundsException. The bundle is built even when no
        // listener is attached.
        PostUser user = mDataList.get(0).getUser();
        int userId = user.getUserId();
        String userName = user.getUserName();
        detailFragmentBundle.putInt("key_onchange_user_id", userId);
        detailFragmentBundle.putString("key_onchange_user_name", userName);
        if (mListener != null) {
            mListener.onProfileChangeMode(Constants.MODE_PROFILE_USER_PROFILE, detailFragmentBundle);
        }
    }

    @Override
    protected void onBackBtn() {
        if (mBackListener != null) {
            mBackListener.onProfileBack();
        }
    }

    @Override
    protected void settingToolbarTitle(TextView titleView) {
        // The title is read through getActivity(), so this must run while the fragment is
        // attached.
        titleView.setText(getActivity().getString(R.string.toolbar_detail_post_title));
    }
}
