/*
 * Registers each subclass instance for app-local broadcasts about posts and users, and turns each
 * broadcast into a call on an abstract hook that the subclass implements. An update broadcast does
 * not reload anything by itself; it only sets mUpdateFlag. The reload runs later, when a caller
 * invokes execUpdate. The other actions carry a post or user id in their extras and are dispatched
 * at once. LocalBroadcastManager keeps all of this inside the app's own process.
 */
package jp.co.evrerio.irodori.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Fragmentに更新用のレシーバー機能を追加するAbstract Fragment
 * 継承したFragment間のアップデートなどの機能を追加
 */
public abstract class UpdateReceiverFragment extends Fragment {

    /**
     * Action names are compared with equals in UpdateReceiver, so a sender must use these exact
     * constants, and each one must also be added to the filter in onCreate.
     */
    public static final String ACTION_UPDATE = "action_update";
    public static final String ACTION_POST_DELETE = "action_post_delete";
    public static final String ACTION_LIKE = "action_like";
    public static final String ACTION_BOOKMARK = "action_bookmark";
    public static final String ACTION_COMMENT = "action_comment";
    public static final String ACTION_BLOCK = "action_block";
    /**
     * Extra keys read by UpdateReceiver; KEY_USER_ID is also used by subclasses as the arguments
     * key for the shown user.
     */
    public static final String KEY_POST_ID = "key_post_id";
    public static final String KEY_COMMENT_COUNT = "key_comment_count";
    public static final String KEY_COMMENT_MESSAGE = "key_comment_message";
    public static final String KEY_COMMENT_USER_NAME = "key_comment_user_name";
    public static final String KEY_LIKE_FLAG = "key_like_flag";
    public static final String KEY_LIKE_COUNT = "key_like_count";
    public static final String KEY_BOOKMARK_FLAG = "key_bookmark_flag";
    public static final String KEY_USER_ID = "key_user_id";

    /**
     * Set to true by an ACTION_UPDATE broadcast or by setUpdateFlag, and consumed by execUpdate.
     */
    protected boolean mUpdateFlag = false;
    private BroadcastReceiver mReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An action that is left out of this filter never reaches onReceive, even if onReceive has
        // a branch for it.
        IntentFilter filter = new IntentFilter(ACTION_UPDATE);
        filter.addAction(ACTION_POST_DELETE);
        filter.addAction(ACTION_LIKE);
        filter.addAction(ACTION_BOOKMARK);
        filter.addAction(ACTION_COMMENT);
        filter.addAction(ACTION_BLOCK);
        mReceiver = new UpdateReceiver();
        // Every subclass instance registers here in onCreate, so fragments kept but not showing
        // also receive these broadcasts and update their own data, until onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregisters the same receiver instance that onCreate registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Clears the flag before calling updateTask, so several update broadcasts in a row cause one
     * reload, and a second call with no new broadcast does nothing.
     */
    public void execUpdate() {
        if(mUpdateFlag) {
            mUpdateFlag = false;
            updateTask();
        }
    }

    /**
     * リロードフラグ設定用のメソッド
     * @param update リロードするかのフラグ
     */
    protected void setUpdateFlag(boolean update) {
        this.mUpdateFlag = update;
    }

    /**
     * ブロードキャストの送信を行う
     */
    protected void sendBroadcastForUpdate() {
        // ローカルブロードキャスト用のインテント作成
        Intent broadcastIntent = new Intent(ACTION_UPDATE);
        // Every registered subclass instance receives this, including the sender itself, so its
        // own mUpdateFlag is set too.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
    }

    /* 子クラスでオーバーライドされた時の処理を記載 */
    public abstract void updateTask();
    public abstract void execPostDelete(int postId);
    public abstract void execBlock(int userId);
    public abstract void execBookmark(int postId, boolean bookmarkFlag);
    public abstract void execComment(int postId, String userName, String message, int commentCount);
    public abstract void execLike(int postId, boolean likeFlag, int likeCount);

    protected class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_UPDATE only marks the fragment; the reload waits for execUpdate.
            if (intent.getAction().equals(ACTION_UPDATE)) {
                mUpdateFlag = true;
            } else if (intent.getAction().equals(ACTION_LIKE)) {
                // -1 marks a missing post id; such a broadcast is dropped. A missing like count
                // becomes 0.
                int postId = intent.getIntExtra(KEY_POST_ID, -1);
                boolean likeFlag = intent.getBooleanExtra(KEY_LIKE_FLAG, false);
                int likeCount = intent.getIntExtra(KEY_LIKE_COUNT, 0);
                if (postId != -1)
                    execLike(postId, likeFlag, likeCount);
            } else if (intent.getAction().equals(ACTION_BOOKMARK)) {
                int postId = intent.getIntExtra(KEY_POST_ID, -1);
                boolean bookmarkFlag = intent.getBooleanExtra(KEY_BOOKMARK_FLAG, false);
                if (postId != -1)
                    execBookmark(postId, bookmarkFlag);
            } else if (intent.getAction().equals(ACTION_COMMENT)) {
                int postId = intent.getIntExtra(KEY_POST_ID, -1);
                // getStringExtra returns null when a key is absent, and any null is passed on
                // unchanged to execComment.
                String userName = intent.getStringExtra(KEY_COMMENT_USER_NAME);
                String message = intent.getStringExtra(KEY_COMMENT_MESSAGE);
                int commentCount = intent.getIntExtra(KEY_COMMENT_COUNT, 0);
                if (postId != -1)
                    execComment(postId, userName, message, commentCount);
            } else if (intent.getAction().equals(ACTION_POST_DELETE)) {
                int postId = intent.getIntExtra(KEY_POST_ID, -1);
                if (postId != -1)
                    execPostDelete(postId);
            } else if (intent.getAction().equals(ACTION_BLOCK)) {
                // A block is keyed by user id, not post id, and is dropped when KEY_USER_ID is
                // missing.
                int userId = intent.getIntExtra(KEY_USER_ID, -1);
                if (userId != -1)
                    execBlock(userId);
            }
        }
    }
}
