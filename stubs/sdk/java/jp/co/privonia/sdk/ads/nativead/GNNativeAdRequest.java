// Stand-in for the native ad request of the ad SDK, which no registry serves. Ads are not rebuilt:
// every load reports on the main thread that no ad could be loaded.
package jp.co.privonia.sdk.ads.nativead;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GNNativeAdRequest {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GNNativeAdRequestListener listener;

    public GNNativeAdRequest(Context context, String appId) {
    }

    public void setAdListener(GNNativeAdRequestListener listener) {
        this.listener = listener;
    }

    public void loadAds(Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdsFailedToLoad();
                }
            }
        });
    }

    public void setLogPriority(int priority) {
    }
}
