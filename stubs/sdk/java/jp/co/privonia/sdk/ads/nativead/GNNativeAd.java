// Stand-in for a native ad of the ad SDK, which no registry serves. Ads are not rebuilt, so none
// is ever handed out.
package jp.co.privonia.sdk.ads.nativead;

public class GNNativeAd {
    public String icon_url = "";
    public String title = "";
    public String description = "";

    public void onTrackingImpression() {
    }
}
