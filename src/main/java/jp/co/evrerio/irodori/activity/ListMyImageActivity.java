/*
 * Adds a native ad row under the user's works and asks for a new ad whenever the screen is shown
 * again after being stopped.
 */
package jp.co.evrerio.irodori.activity;

import android.os.Bundle;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.view.NativeAdView;

/**
 * The user's works with a native ad row below the pager.
 */
public class ListMyImageActivity extends MyImageListActivity {
    private NativeAdView nativeAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null if the layout has no native_ad_view, which onRestart checks for.
        nativeAdView = (NativeAdView) findViewById(R.id.native_ad_view);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list_my_image;
    }

    @Override
    protected void onRestart() {
        // onRestart runs only when the screen returns after being stopped, not on first creation.
        super.onRestart();

        // ネイティブ広告読み込み
        if (nativeAdView != null)
            nativeAdView.requestAd();
    }
}
