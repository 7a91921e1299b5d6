/*
 * Keeps process-wide static settings for the promotion views, filled from the app manifest's
 * metadata by loadConfig and readable or overridable through the static accessors. Every caller
 * shares the same values, so a setter affects all later views.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import net.gree.reward.sdk.GreeRewardUtil;

/**
 * リワード広告の設定情報を保持するクラス
 */
public final class RewardConfig {
	/**
	 * 0 means unset; loadConfig and PromotionLayoutBase.prepare both test for it.
	 */
	private static int mediaId = 0;
	private static MarketType market = null;
	private static String siteId = null;
	private static String siteKey = null;
	private static boolean testMode = false;
	private static boolean developMode = false;
	private static int campaignId = 0;
	private static int pageCount = 0;
	private static String logTag = "GreeAdsRewardConfig";
	private static String identifier = null;
	private static int cacheTimeout = 10000;
	private static String itemIdentifier = null;
	private static int loadCount = 0;

	public static int getMediaId() {
		return mediaId;
	}

	public static MarketType getMarket() {
		return market;
	}

	public static String getSiteId() {
		return siteId;
	}
	
	/**
	 * Clears only the per-request values. The site id and key stay, so loadConfig will not reread
	 * metadata and mediaId stays 0 until it is set again.
	 */
	public static void resetState() {
		mediaId = 0;
		campaignId = 0;
		identifier = null;
	}

	public static void setMediaId(int mediaId) {
		RewardConfig.mediaId = mediaId;
	}

	public static void loadConfig(Context context) {
		// A non-null site id marks the config as loaded; if SITE_ID yields null, the field stays
		// null and each call reads the metadata again.
		if (siteId == null) {
			try {
				ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo.metaData == null) {
					// A missing metadata block is routed into the same catch as a missing package,
					// so it is logged and nothing is loaded.
					throw new PackageManager.NameNotFoundException();
				}
				developMode = GreeRewardUtil.getMetaDataBoolean(applicationInfo, "DEVELOP_MODE");
				testMode = GreeRewardUtil.getMetaDataBoolean(applicationInfo, "TEST_MODE");
				siteId = GreeRewardUtil.getMetaDataString(applicationInfo, "SITE_ID");
				siteKey = GreeRewardUtil.getMetaDataString(applicationInfo, "SITE_KEY");
				String marketStr = GreeRewardUtil.getMetaDataString(applicationInfo, "MARKET");
				if (marketStr != null && !marketStr.equalsIgnoreCase("")) {
					// valueOf needs the exact constant name, case included; any other text throws
					// IllegalArgumentException out of this method, which the catch below does not
					// cover.
					market = MarketType.valueOf(marketStr);
				}
				// A media id set beforehand wins over MEDIA_ID; the metadata text must parse as an
				// integer, so "12" gives 12.
				if (mediaId == 0) {
					String mediaIdStr = GreeRewardUtil.getMetaDataString(applicationInfo, "MEDIA_ID");
					if (mediaIdStr != null) {
						mediaId = Integer.parseInt(mediaIdStr);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				GreeRewardUtil.logError(logTag, "getApplicationInfo", e);
			}
		}
	}

	public static void setSiteId(String siteId) {
		RewardConfig.siteId = siteId;
	}

	public static void setTestMode(boolean testMode) {
		RewardConfig.testMode = testMode;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	public static int getCampaignId() {
		return campaignId;
	}

	public static String getSiteKey() {
		return siteKey;
	}

	public static void setCampaignId(int campaignId) {
		RewardConfig.campaignId = campaignId;
	}

	public static void setSiteKey(String siteKey) {
		RewardConfig.siteKey = siteKey;
	}

	public static void setDevelopMode(boolean developMode) {
		RewardConfig.developMode = developMode;
	}

	public static boolean isDevelopMode() {
		return developMode;
	}

	public static int getPageCount() {
		return pageCount;
	}

	public static String getIdentifier() {
		return identifier;
	}

	public static void setPageCount(int pageCount) {
		RewardConfig.pageCount = pageCount;
	}

	public static void setIdentifier(String identifier) {
		RewardConfig.identifier = identifier;
	}

	public static int getCacheTimeout() {
		return cacheTimeout;
	}

	public static String getItemIdentifier() {
		return itemIdentifier;
	}

	public static void setLoadCount(int loadCount) {
		RewardConfig.loadCount = loadCount;
	}

	public static void setItemIdentifier(String itemIdentifier) {
		RewardConfig.itemIdentifier = itemIdentifier;
	}

	public static int getLoadCount() {
		return loadCount;
	}
}
