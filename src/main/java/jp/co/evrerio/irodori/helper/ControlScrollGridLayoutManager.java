/*
 * Grid layout manager whose vertical scrolling can be switched off at runtime through
 * setScrollEnabled, starting enabled.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * 縦スクロールを止められるGridLayoutManager（リロード中はスクロールさせない）
 */
public class ControlScrollGridLayoutManager extends GridLayoutManager {

    private boolean isScrollEnabled = true;

    public ControlScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setScrollEnabled(boolean flag) {
        isScrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        // ANDed with super, so a horizontally oriented grid still reports false even while the
        // flag is true.
        return isScrollEnabled && super.canScrollVertically();
    }
}
