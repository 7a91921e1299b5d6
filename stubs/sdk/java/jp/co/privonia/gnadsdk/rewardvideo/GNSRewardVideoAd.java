// Stand-in for the reward video ad of the ad SDK, which no registry serves. Ads are not rebuilt:
// every load reports through the listener that no ad is available, so canShow stays false.
package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class GNSRewardVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GNSRewardVideoAdListener listener;

    public GNSRewardVideoAd(String zoneId, Activity activity) {
    }

    public void setRewardVideoAdListener(GNSRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadRequest() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.didFailToLoadWithError(new GNSVideoRewardException(
                            GNSVideoRewardException.ADNETWORK_PRIVONIA,
                            GNSVideoRewardException.ERR_NO_EXISTS_ZONE_SOURCES));
                }
            }
        });
    }

    public boolean canShow() {
        return false;
    }

    /**
     * No ad is ever loaded, so there is nothing to play.
     */
    public void show() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }
}
