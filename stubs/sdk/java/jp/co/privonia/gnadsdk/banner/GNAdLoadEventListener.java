// Stand-in for the banner load listener of the ad SDK, which no registry serves.
package jp.co.privonia.gnadsdk.banner;

import java.util.ArrayList;

interface GNAdLoadEventListener {
    void loadFinished(ArrayList<GNBanner> banners);

    void loadFailed();
}
