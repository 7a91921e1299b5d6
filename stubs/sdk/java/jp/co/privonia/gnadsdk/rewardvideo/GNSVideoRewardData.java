// Stand-in for the reward data of the ad SDK's reward video, which no registry serves.
package jp.co.privonia.gnadsdk.rewardvideo;

public class GNSVideoRewardData {
    public String adName;
    public String type;
}
