// Stand-in for the native ad request listener of the ad SDK, which no registry serves.
package jp.co.privonia.sdk.ads.nativead;

public interface GNNativeAdRequestListener {
    void onNativeAdsLoaded(GNNativeAd[] nativeAds);

    void onNativeAdsFailedToLoad();

    boolean onShouldStartInternalBrowserWithClick(String url);
}
