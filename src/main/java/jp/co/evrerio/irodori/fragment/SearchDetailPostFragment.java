/*
 * Shows one post inside the search flow on top of GalleryPostFragment. The author tap and back
 * press go to the host through the search listener interfaces, and the toolbar gets the
 * detail-post title.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.model.retrofit.PostUser;

public class SearchDetailPostFragment extends GalleryPostFragment {

    private OnSearchChangeDisplayListener mListener;
    private OnSearchBackBtnPress mBackListener;

    public static SearchDetailPostFragment newInstance(int postId) {
        Bundle args = new Bundle();
        // The post id is kept in the arguments under KEY_POST_ID, so it is still there if the
        // fragment is re-created.
        args.putInt(KEY_POST_ID, postId);
        SearchDetailPostFragment fragment = new SearchDetailPostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Ordered casts: a host that lacks an interface leaves that listener null, and the guarded
        // calls are then skipped.
        try {
            mListener = (OnSearchChangeDisplayListener) context;
            mBackListener = (OnSearchBackBtnPress) context;

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }


    /**
     * ユーザーボタンを押された時の処理
     */
    @Override
    protected void tapMethod() {
        //ユーザープロフィール画面に切り替える
        Bundle detailFragmentBundle = new Bundle();
        // The author comes from the first entry of mDataList, so the loaded post must be there; an
        // empty list throws IndexOutOfBoundsException before the listener check is reached.
        PostUser user = mDataList.get(0).getUser();
        int userId = user.getUserId();
        String userName = user.getUserName();
        detailFragmentBundle.putInt("key_onchange_user_id", userId);
        // The user id and name travel under key_onchange_ keys with MODE_SEARCH_USER_PROFILE,
        // which the host reads to open that user's profile.
        detailFragmentBundle.putString("key_onchange_user_name", userName);
        if (mListener != null) {
            mListener.onSearchChangeMode(Constants.MODE_SEARCH_USER_PROFILE, detailFragmentBundle);
        }
    }

    /**
     * オーバーライドして、戻る処理をリスナーに任せる
     */
    @Override
    protected void onBackBtn() {
        if (mBackListener != null) {
            mBackListener.onSearchBack();
        }
    }

    @Override
    protected void settingToolbarTitle(TextView titleView) {
        // Uses the same title resource as ProfileDetailPostFragment, read through getActivity(),
        // so it must run while the fragment is attached.
        titleView.setText(getActivity().getString(R.string.toolbar_detail_post_title));
    }

}
