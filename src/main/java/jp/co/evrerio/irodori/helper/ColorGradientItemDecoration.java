/*
 * Staggers a RecyclerView grid. Items in odd rows get a small top gap and a left offset that
 * shrinks by 20 dp per column, while items in even rows get no offset.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ColorGradientItemDecoration extends RecyclerView.ItemDecoration {
    public ColorGradientItemDecoration(Context context) {

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int onePx = (int) LayoutUtility.convertDpToPixel(1f, view.getContext());
        // items are laid out in rows of GRID_LAYOUT_COLUMNS; every odd row is shifted
        int relativePosition = parent.getChildLayoutPosition(view) % Constants.GRID_LAYOUT_COLUMNS;
        boolean odd = (parent.getChildLayoutPosition(view) / Constants.GRID_LAYOUT_COLUMNS) % 2 == 1;
        if (odd) {
            // Column 0 gets 20 dp, column 1 none, and later columns a negative offset that pulls
            // them left. With 3 columns, position 5 is row 1 and column 2, so left = -20 dp.
            outRect.left = (onePx * 20)
                    - (relativePosition * onePx * 20);
            outRect.top = 4;
        } else {
            outRect.left = 0;
            outRect.top = 0;
        }
    }
}
