/*
 * Provides helpers around the default SharedPreferences, the manifest meta-data, network state and
 * display density. Launch counting and the dialog JSON are kept in the default preferences under
 * fixed keys.
 */
package jp.co.evrerio.common.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Utility {

    // 起動回数のKEY
    private static final String KEY_APPLI_BOOT_COUNT = "KEY_APPLI_BOOT_COUNT";

    // ダイアログデータのKEY
    private static String KEY_DIALOG_DATA = "dialogData";

    /**
     * 起動回数の値を加算する
     */
    public static void incrementBootCounter(Context context) {

        SharedPreferences shared =  PreferenceManager.getDefaultSharedPreferences(context);
        // The count is read, increased by one, and written back with a synchronous commit; the
        // first call stores 1, because getBootCount defaults to 0.
        shared.edit().putInt(KEY_APPLI_BOOT_COUNT, getBootCount(context) + 1).commit();
    }

    /**
     * 起動回数を取得する
     */
    public static int getBootCount(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_APPLI_BOOT_COUNT, 0);
    }

    /**
     * マニュフェストファイルの値を取得
     * @return 引数の metadata の値。無い場合は null
     */
    public static Object getMetaData(Context context, String metadata) {

        ApplicationInfo ai = null;
        try {
            // The GET_META_DATA flag is needed, or ApplicationInfo.metaData is not filled in.
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // metaData is null when the manifest declares no meta-data, and in that case the method
        // returns null.
        Bundle bundle = ai.metaData;
        if (bundle != null) {
            if (bundle.get(metadata) != null)
                return bundle.get(metadata);
        }
        return null;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            // A null NetworkInfo means there is no active network, which counts as not connected.
            return cm.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }
    }


    /**
     * 画面の倍率を取得する
     */
    public static float getScreenDensity(Context context) {

        // The density is the scale factor from dp to pixels, for example 2.0 on a 320 dpi screen.
        return context.getResources().getDisplayMetrics().density;
    }

    public static void saveDialogData(Context context, String json) {
        SharedPreferences shared =  PreferenceManager.getDefaultSharedPreferences(context);
        // The JSON is stored as one string under dialogData, and each call overwrites the previous
        // value.
        shared.edit().putString(KEY_DIALOG_DATA, json).commit();
    }
}
