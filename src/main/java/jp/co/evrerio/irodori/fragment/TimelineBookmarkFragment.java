/*
 * Bookmark list inside the timeline flow that turns item taps and the back button into calls on
 * the hosting activity's OnChangeDisplayListener and OnTimelineBackBtnPress.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.co.evrerio.irodori.helper.Constants;

/**
 * Bookmark list inside the timeline flow. A tap opens the post (mode 7).
 */
public class TimelineBookmarkFragment extends BookmarkFragment {

    private OnChangeDisplayListener mListener;
    private OnTimelineBackBtnPress mBackListener;

    /**
     * Needs no arguments, so no arguments Bundle is set.
     */
    public static TimelineBookmarkFragment newInstance() {

        TimelineBookmarkFragment fragment = new TimelineBookmarkFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host lacks either interface the exception is only printed; a failed first cast
        // leaves both listeners null.
        try {
            mListener = (OnChangeDisplayListener) context;
            mBackListener = (OnTimelineBackBtnPress) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void tapMethod(int position) {
        if (mListener != null) {
            Bundle fragmentBundle = new Bundle();
            // position indexes mDataList directly, so it must be a valid position in that list;
            // only the post id is forwarded.
            fragmentBundle.putInt("key_onchange_post_id", mDataList.get(position).getPostId());
            mListener.onChangeMode(Constants.MODE_TIMELINE_DETAIL_POST, fragmentBundle);
        }
    }

    @Override
    protected void onBackBtn() {
        if (mBackListener != null) {
            mBackListener.onTimelineBack();
        }
    }
}
