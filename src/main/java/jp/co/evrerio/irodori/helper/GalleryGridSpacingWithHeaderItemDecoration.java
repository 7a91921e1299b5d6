/*
 * Shares the column arithmetic of the plain grid decoration with every index shifted by two. The
 * top offset is zero for positions below mGridSize + 2, so the first grid row sits flush under the
 * two leading items. isLeftSpacingNeeded is again carried between calls, so a second-column item
 * gets its narrower left offset only when laid out straight after a first-column one.
 */
package jp.co.evrerio.irodori.helper;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Same spacing rule as GalleryGridSpacingItemDecoration, but positions 0 and 1 get no side offsets.
 * Columns are counted so that position % mGridSize == 2 is treated as the first column.
 */
public class GalleryGridSpacingWithHeaderItemDecoration extends RecyclerView.ItemDecoration {
    private int mGridSize;
    private int mGridSpacing;
    private boolean isLeftSpacingNeeded = false;

    public GalleryGridSpacingWithHeaderItemDecoration(int spacing, int size) {
        mGridSpacing = spacing;
        mGridSize = size;

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int cellWidth = (int) ((parent.getWidth() - (float) mGridSpacing * (mGridSize - 1)) / mGridSize);
        int inset = (parent.getWidth() / mGridSize) - cellWidth;

        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

        if (position < mGridSize + 2) {
            outRect.top = 0;
        } else {
            outRect.top = inset;
        }

        // Positions 0 and 1 get no side offsets and clear the flag, so the first grid row, from
        // position 2, starts fresh.
        if (position < 2) {
            outRect.left = 0;
            outRect.right = 0;
            isLeftSpacingNeeded = false;
        } else if (position % mGridSize == 2) {
            outRect.left = 0;
            outRect.right = inset;
            isLeftSpacingNeeded = true;
        } else if ((position + 1) % mGridSize == 2) {
            isLeftSpacingNeeded = false;
            outRect.right = 0;
            outRect.left = inset;
        } else if (isLeftSpacingNeeded) {
            isLeftSpacingNeeded = false;
            outRect.left = mGridSpacing - inset;
            if ((position + 2) % mGridSize == 2) {
                outRect.right = mGridSpacing - inset;
            } else {
                outRect.right = mGridSpacing / 2;
            }
        } else if ((position + 2) % mGridSize == 2) {
            isLeftSpacingNeeded = false;
            outRect.left = mGridSpacing / 2;
            outRect.right = mGridSpacing - inset;
        } else {
            isLeftSpacingNeeded = false;
            outRect.left = mGridSpacing / 2;
            outRect.right = mGridSpacing / 2;
        }
        outRect.bottom = 0;
    }
}
