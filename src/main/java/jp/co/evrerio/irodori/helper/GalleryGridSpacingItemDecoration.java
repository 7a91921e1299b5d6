/*
 * Sets item offsets for a RecyclerView grid of mGridSize columns with mGridSpacing between cells,
 * so each cell gets the same content width. The column comes from adapter position modulo
 * mGridSize; the first row gets no top offset and the outer columns no outer offset.
 * isLeftSpacingNeeded carries state from one call to the next.
 */
package jp.co.evrerio.irodori.helper;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GalleryGridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int mGridSpacing;
    private int mGridSize;
    private boolean isLeftSpacingNeeded = false;

    public GalleryGridSpacingItemDecoration(int space, int size) {
        mGridSpacing = space;
        mGridSize = size;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // E.g. width 1080, 3 columns, spacing 30: cellWidth = (1080-60)/3 = 340 and inset =
        // 360-340 = 20; column 0 gets right 20, column 1 left and right 10, column 2 left 20, so
        // each gap is 30 and each content width 340.
        int cellWidth = (int) ((parent.getWidth() - (float) mGridSpacing * (mGridSize - 1)) / mGridSize);
        int inset = (parent.getWidth() / mGridSize) - cellWidth;

        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

        if (position < mGridSize) {
            outRect.top = 0;
        } else {
            outRect.top = inset;
        }

        if (position % mGridSize == 0) {
            outRect.left = 0;
            outRect.right = inset;
            isLeftSpacingNeeded = true;
        } else if ((position + 1) % mGridSize == 0) {
            isLeftSpacingNeeded = false;
            outRect.right = 0;
            outRect.left = inset;
        } else if (isLeftSpacingNeeded) {
            isLeftSpacingNeeded = false;
            outRect.left = mGridSpacing - inset;
            if ((position + 2) % mGridSize == 0) {
                outRect.right = mGridSpacing - inset;
            } else {
                outRect.right = mGridSpacing / 2;
            }
        } else if ((position + 2) % mGridSize == 0) {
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
