/*
 * Maps the gallery profile screen's callbacks onto a smaller set of abstract navigation hooks
 * (tap, back, bookmark, follower, following) that a concrete screen implements. Like, bookmark and
 * comment broadcasts patch the matching post already held in mDataList and refresh the adapter,
 * with no refetch. A block broadcast instead marks the fragment for reload. Empty-tab taps are
 * wired only when the profile shown is the signed-in user's own.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.RecyclerViewWithHeaderBaseAdapter;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.model.retrofit.Comment;
import jp.co.evrerio.irodori.model.retrofit.TimelinePost;
import jp.co.evrerio.irodori.network.NetworkCheck;

public abstract class UserProfileFragment extends GalleryUserProfileFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Only the user's own profile gets an empty-tab listener; on other users' profiles none is
        // set here.
        if (mUserId == AppPreference.getUserId(getActivity())) {
            setOnEmptyTabTapListener(new OnEmptyTabTapListener() {
                @Override
                public void onClickBookmark() {
                    onClickBookmarkBtn();
                }

                @Override
                public void onClickFollower() {
                    onClickFollowerBtn();
                }

                @Override
                public void onClickFollowing() {
                    onClickFollowingBtn();
                }
            });
        }
        return v;
    }

    /**
     * Forwards the tap to the subclass hook unchanged.
     */
    @Override
    public void tapMethod(Bundle args, int selectTab) {
        onTapMethod(args, selectTab);
    }

    /**
     * backボタン
     */
    @Override
    protected void onBackBtn() {
        onClickBackBtn();
    }

    @Override
    protected RecyclerViewWithHeaderBaseAdapter.OnSelectListener initSelectListener() {
        // Each selection callback forwards to a base-class method or an abstract hook; only the
        // edit button and the post-count tap do work here.
        return new RecyclerViewWithHeaderBaseAdapter.OnSelectListener() {
            @Override
            public void onSelectListUserProfile(int position) {
                userProfileSelect(position);
            }

            @Override
            public void onSelectGridTab() {
                gridModeShow();
            }

            @Override
            public void onSelectListTab() {
                listModeShow();
            }

            @Override
            public void onSelectBookmarkTab() {
                onClickBookmarkBtn();
            }

            @Override
            public void onSelectGridItem(int position) {
                itemSelected(position);
            }

            @Override
            public void onSelectEditProfileBtn() {
                // On the user's own profile the button opens the editor. Otherwise it broadcasts
                // ACTION_UPDATE, which marks every registered fragment, this one included, and
                // then loads this fragment's data directly.
                int myUserId = AppPreference.getUserId(getActivity());
                if (mUserId == myUserId) {
                    profileEdit();
                } else {
                    // ローカルブロードキャスト用のインテント作成
                    Intent broadcastIntent = new Intent(ACTION_UPDATE);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
                    loadData();
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPostNum() {
                // Scrolls down by exactly the header height in pixels, from the header_size
                // dimension.
                int headerSize = getActivity().getResources().getDimensionPixelSize(R.dimen.header_size);
                mRecyclerView.scrollBy(0, headerSize);
            }

            @Override
            public void onViewFollower() {
                onClickFollowerBtn();
            }

            @Override
            public void onViewFollowedUser() {
                onClickFollowingBtn();
            }

            @Override
            public void onSelectOptionMenu(int userId, int postId) {
                selectOptionMenu(userId, postId);
            }
        };
    }

    /**
     * リロードの処理
     */
    @Override
    public void updateTask() {
        // 0 means no connection, and then the reload is skipped. execUpdate has already cleared
        // the flag, so it is not retried until another update broadcast or setUpdateFlag(true).
        int connect = NetworkCheck.getConnectedInfo(getActivity());
        if (connect != 0) {
            reload();
        }
    }

    @Override
    public void execBlock(int userId) {
        // Any block marks this fragment for reload; mFinishFlag is set only when the blocked user
        // is the one being shown.
        if (mUserId == userId)
            mFinishFlag = true;
        setUpdateFlag(true);
    }

    @Override
    public void execLike(int postId, boolean likeFlag, int likeCount) {
        // Linear scan that stops at the first post with a matching id; a post not in the list is
        // ignored, with no adapter refresh.
        for (int i = 0; i < mDataList.size(); i++) {
            TimelinePost data = mDataList.get(i);
            if (data.getPostId() == postId) {
                data.setLikeFlag(likeFlag);
                data.setLikeCount(likeCount);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void execBookmark(int postId, boolean bookmarkFlag) {
        // Same first-match scan as execLike; only the bookmark flag changes.
        for (int i=0; i<mDataList.size(); i++) {
            TimelinePost data = mDataList.get(i);
            if(data.getPostId() == postId) {
                data.setBookmarkFlag(bookmarkFlag);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void execComment(int postId, String userName, String message, int commentCount) {
        for (int i=0; i<mDataList.size(); i++) {
            TimelinePost data = mDataList.get(i);
            if(data.getPostId() == postId) {
                // Replaces the post's whole comment list with one comment holding the new name and
                // message, while the count comes from the broadcast. For example, commentCount 5
                // leaves one stored comment and a count of 5.
                ArrayList<Comment> comments = new ArrayList<>();
                Comment c = new Comment();
                c.setUserName(userName);
                c.setMessage(message);
                comments.add(c);
                data.setComment(comments);
                data.setCommentCount(commentCount);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Handles a tap on a post or user; selectTab is the tab it came from.
     */
    protected abstract void onTapMethod(Bundle args, int selectTab);

    /**
     * Navigation hooks that the concrete screen implements; the listeners above only forward to
     * them.
     */
    protected abstract void onClickBackBtn();

    protected abstract void onClickBookmarkBtn();

    protected abstract void onClickFollowerBtn();

    protected abstract void onClickFollowingBtn();
}
