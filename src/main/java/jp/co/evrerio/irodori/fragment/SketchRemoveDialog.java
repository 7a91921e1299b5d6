/*
 * Confirmation dialog for removing a sketch: the caller sets either a MySketch or a favourite
 * Sketch, optionally a listener, and then shows it. The view is filled from whichever was set, and
 * only the positive button runs removeSketch, after which the listener is told. These values live
 * in plain fields rather than in arguments, so they are set on the instance before it is shown.
 */
package jp.co.evrerio.irodori.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.DialogHelper;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.evrerio.irodori.view.SketchDeleteView;

/**
 * お気に入り解除、または自分の作品の削除の確認ダイアログ
 */
public class SketchRemoveDialog extends DialogFragment {

    private OnSketchRemovedListener mListener;
    private Sketch mSketch;
    private MySketch mMySketch;

    public interface OnSketchRemovedListener {
        void onRemove();
    }

    public static SketchRemoveDialog newInstance() {
        return new SketchRemoveDialog();
    }

    public void setFavouriteSketch(Sketch sketch) {
        mSketch = sketch;
    }

    public void setMySketch(MySketch mySketch) {
        mMySketch = mySketch;
    }

    public void setOnSketchRemovedListener(OnSketchRemovedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SketchDeleteView deleteView = new SketchDeleteView(getActivity());
        // A MySketch wins when both are set, and removeSketch uses the same test, so the sketch
        // shown is the one removed.
        if (mMySketch != null) {
            deleteView.setMySketchImageResources(mMySketch);
        } else {
            deleteView.setFavouriteSketchResources(mSketch);
        }
        return DialogHelper.createSimpleDialogBuilder(getActivity(), R.string.common_yes, R.string.common_cancel)
                .customView(deleteView, false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        removeSketch();
                    }
                })
                .build();
    }

    private void removeSketch() {
        if (mMySketch != null) {
            // The stored file is removed by its file name before delete() is called on the
            // MySketch; a favourite is only unmarked and saved with update(), not removed.
            FileIO.getInstance(getActivity()).removeMySketchFile(mMySketch.getMySketchFileName());
            mMySketch.delete();
        } else {
            mSketch.setIsFavourite(false);
            mSketch.update();
        }
        if (mListener != null) {
            mListener.onRemove();
        }
    }
}
