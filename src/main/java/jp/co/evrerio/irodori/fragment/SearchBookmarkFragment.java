/*
 * Shows the bookmark list inside the search flow, sending the tapped post and back presses to the
 * host activity through the search listener interfaces.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.co.evrerio.irodori.helper.Constants;

/**
 * 自分でブックマークしたものを含む画面
 */
public class SearchBookmarkFragment extends BookmarkFragment {

    private OnSearchChangeDisplayListener mListener;
    private OnSearchBackBtnPress mBackListener;

    public static SearchBookmarkFragment newInstance() {

        SearchBookmarkFragment fragment = new SearchBookmarkFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host lacks either interface, the caught exception leaves that listener null, and
        // tapMethod or onBackBtn then does nothing. A host that implements only the first
        // interface still receives taps.
        try {
            mListener = (OnSearchChangeDisplayListener) context;
            mBackListener = (OnSearchBackBtnPress) context;

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void tapMethod(int position) {
        if (mListener != null) {
            Bundle fragmentBundle = new Bundle();
            // The tapped row's post id is passed under key_onchange_post_id, and the host opens it
            // as MODE_SEARCH_DETAIL_POST.
            fragmentBundle.putInt("key_onchange_post_id", mDataList.get(position).getPostId());
            mListener.onSearchChangeMode(Constants.MODE_SEARCH_DETAIL_POST, fragmentBundle);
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
}
