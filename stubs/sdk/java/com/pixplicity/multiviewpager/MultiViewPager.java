// Stand-in for MultiViewPager (com.pixplicity.multiviewpager), which no registry serves: a plain
// support ViewPager; the library's own layout attributes are not read.
package com.pixplicity.multiviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MultiViewPager extends ViewPager {

    public MultiViewPager(Context context) {
        super(context);
    }

    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
