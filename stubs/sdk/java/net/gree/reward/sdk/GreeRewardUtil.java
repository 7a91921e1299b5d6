// Stand-in for the helper of the reward ad SDK, which no registry serves. Its member names are the
// obfuscated ones the callers use. The SDK's own addresses are not recovered: every address is one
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
    public static String a() {
        return BuildConfig.SERVER_URL + "/reward/";
    }

    public static void b(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void a(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void a_9(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * A new map for the query parameters of an offer wall address.
     */
    public static SortedMap<String, String> a_8(Context context) {
        return new TreeMap<String, String>();
    }

    /**
     * Base address of the page path ("i", "r" or "c") for the site.
     */
    public static String a(String path, String siteId) {
        return BuildConfig.SERVER_URL + "/reward/" + path + "/" + siteId;
    }

    /**
     * The base address with the parameters as its query, in key order.
     */
    public static String a(String baseUrl, SortedMap<String, String> params, String siteKey) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /**
     * Whether the advertising id can be asked for: the Play services client is bundled with the app.
     */
    public static boolean b_2() {
        return true;
    }

    /**
     * Boolean manifest meta-data; false when absent.
     */
    public static boolean a(ApplicationInfo applicationInfo, String key) {
        return applicationInfo.metaData != null && applicationInfo.metaData.getBoolean(key, false);
    }

    /**
     * Manifest meta-data as text, whatever type the manifest gave it; null when absent.
     */
    public static String a_4(ApplicationInfo applicationInfo, String key) {
        if (applicationInfo.metaData == null || !applicationInfo.metaData.containsKey(key)) {
            return null;
        }
        return String.valueOf(applicationInfo.metaData.get(key));
    }
}
