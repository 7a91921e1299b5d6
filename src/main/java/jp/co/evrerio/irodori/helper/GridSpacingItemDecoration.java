/*
 * Item decoration that gives every grid item the same inset on all four sides, sized from a
 * dimension resource.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * グリッドの各項目の周りに同じ間隔を空ける（間隔はdimenリソースで指定）
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int mSpacing;

    public GridSpacingItemDecoration(Context context, @DimenRes int spacingId) {
        mSpacing = context.getResources().getDimensionPixelSize(spacingId);
    }

    /**
     * Each side gets half, so with 8 px two neighbours sit 8 px apart while outer items keep 4 px
     * from the list edge.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // 隣り合う項目の間はmSpacingになる
        outRect.set(mSpacing / 2, mSpacing / 2, mSpacing / 2, mSpacing / 2);
    }
}
