/*
 * Unfollow confirmation: the caller sets user info and an interaction callback on a new instance,
 * then shows it. onCreateDialog builds a FollowedUserView from the stored thumbnail and name, and
 * the positive button reports the choice through the callback; the actual unfollow is left to
 * whoever implements it.
 */
package jp.co.evrerio.irodori.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.DialogHelper;
import jp.co.evrerio.irodori.view.FollowedUserView;

/**
 * フォロー解除の確認ダイアログ。setUserInfoはshowより前に呼ぶ
 */
public class UnFollowUserDialog extends DialogFragment {

    private UnFollowUserDialogInteraction mInteraction;
    /**
     * Context given in setUserInfo; when it is null, onCreateDialog falls back to the fragment's
     * activity.
     */
    private Context mContext;
    private String mThumbnailUrl;
    private String mUserName;

    public interface UnFollowUserDialogInteraction {
        void onUnFollowButtonClick();
    }

    public static UnFollowUserDialog newInstance() {
        return new UnFollowUserDialog();
    }

    public void setUserInfo(Context context, String thumbnailUrl, String userName) {
        mContext = context;
        mThumbnailUrl = thumbnailUrl;
        mUserName = userName;
    }

    public void setUnFollowedUserDialogInteraction(UnFollowUserDialogInteraction interaction) {
        mInteraction = interaction;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FollowedUserView userView = new FollowedUserView(getActivity());
        userView.setUserInfo(mContext != null ? mContext : getActivity(), mThumbnailUrl, mUserName);
        // The positive button uses the unfollow text instead of yes; cancel has no callback here,
        // so it never reaches mInteraction.
        return DialogHelper.createSimpleDialogBuilder(getActivity(), R.string.user_un_follow_text, R.string.common_cancel)
                .customView(userView, false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // With no callback set, confirming does nothing beyond the dialog's own
                        // handling.
                        if (mInteraction != null) {
                            mInteraction.onUnFollowButtonClick();
                        }
                    }
                })
                .build();
    }
}
