// Stand-in for the reward video listener of the ad SDK, which no registry serves.
package jp.co.privonia.gnadsdk.rewardvideo;

public interface GNSRewardVideoAdListener {
    void rewardVideoAdDidReceiveAd();

    void didFailToLoadWithError(GNSVideoRewardException error);

    void rewardVideoAdDidStartPlaying(GNSVideoRewardData mediaData);

    void didRewardUserWithReward(GNSVideoRewardData reward);

    void rewardVideoAdDidClose(GNSVideoRewardData reward);
}
