/*
 * Thin subclass of DividerItemDecoration that passes context and orientation straight through,
 * adding no behaviour of its own.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * リストの区切り線 (orientation 1 = LinearLayoutManager.VERTICAL)
 */
public class RecyclerViewItemDecoration extends DividerItemDecoration {

    public RecyclerViewItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
