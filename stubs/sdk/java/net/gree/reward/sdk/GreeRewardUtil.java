// Stand-in for the helper of the reward ad SDK, which no registry serves. Its members are named by
// what the callers use them for. The SDK's own addresses are not recovered: every address is one
// under the app's server setting.
package net.gree.reward.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.co.evrerio.irodori.BuildConfig;

public class GreeRewardUtil {

    /**
     * Address checked for reachability before the offer wall is shown.
     */
    public static String getConnectionCheckUrl() {
        return BuildConfig.SERVER_URL + "/reward/";
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * A new map for the query parameters of an offer wall address.
     */
    public static SortedMap<String, String> newUrlParameters(Context context) {
        return new TreeMap<String, String>();
    }

    /**
     * Base address of the page path ("i", "r" or "c") for the site.
     */
    public static String getPageUrl(String path, String siteId) {
        return BuildConfig.SERVER_URL + "/reward/" + path + "/" + siteId;
    }

    /**
     * The base address with the parameters as its query, in key order.
     */
    public static String buildUrl(String baseUrl, SortedMap<String, String> params, String siteKey) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /**
     * Whether the advertising id can be asked for: the Play services client is bundled with the app.
     */
    public static boolean canRequestAdvertisingId() {
        return true;
    }

    /**
     * Boolean manifest meta-data; false when absent.
     */
    public static boolean getMetaDataBoolean(ApplicationInfo applicationInfo, String key) {
        return applicationInfo.metaData != null && applicationInfo.metaData.getBoolean(key, false);
    }

    /**
     * Manifest meta-data as text, whatever type the manifest gave it; null when absent.
     */
    public static String getMetaDataString(ApplicationInfo applicationInfo, String key) {
        if (applicationInfo.metaData == null || !applicationInfo.metaData.containsKey(key)) {
            return null;
        }
        return String.valueOf(applicationInfo.metaData.get(key));
    }
}
