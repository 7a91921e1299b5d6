/*
 * Stores the app's settings and small pieces of state on the device. Scalar values go through the
 * typed get/set helpers at the end of the class into the default SharedPreferences with apply().
 * Locked and unlocked palette ids, locked sketch ids and recent colors are turned into JSON with
 * Gson. The palette lists live in their own preferences file and the sketch locks in another, both
 * written with commit(), while the API token goes to Hawk. The list readers return a fresh mutable
 * ArrayList, or null when nothing was ever saved, and the lock and unlock methods read, change and
 * write back the whole list.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.model.AppPlatform;
import jp.co.evrerio.irodori.model.RecentCircleColor;
import jp.co.evrerio.irodori.model.UserStatus;

public class AppPreference {
    public static final String USER_LOGIN_ID = "key_user_id";
    /**
     * Key of the recent-color JSON array in the default preferences, kept oldest first.
     */
    public static final String USED_COLOR_HISTORY = "used_color_history";

    public static final int AD_SHOW_COUNT = 5;

    private static final String KeyInformationVersion = "information_version";
    private static final String KeyReceiveNotification = "receive_notification";
    private static final String KeySelectedPaletteId = "selected_palette_id";
    private static final String KeyDaysFromAlarmSetToLastDayOfMonth = "days_from_alarm_set_to_last_month";
    private static final String KeyInitialAdCount = "initial_ad_count";
    private static final String KeyCheckInitialNotificationSetting = "check_init_notification_setting";
    private static final String KeyDownloadCheckTimestamp = "download_check_time_stamp";
    private static final String KeyAppUsed28DaysAgo = "app_used_28days_ago";
    private static final String KeyDownloadSketchVersion = "download_sketch_version";
    private static final String KeyAutoUpdateSketches = "auto_update_sketches";
    private static final String KeyShownSketchHint = "shown_sketch_hint";

    private static final String ColorPaletteLockSetting = "color_palette_lock_setting";
    private static final String ColorPaletteUnLockSetting = "color_palette_unlock_setting";

    private static final String SketchLockSetting = "sketch_lock_setting";

    // color mode property
    private static final String COLOR_MODE_SETTING = "color_mode_setting";

    // shared preferences key
    private static final String COLOR_PALETTE_PREF = "color_palette_pref";
    /**
     * Separate preferences file that holds only the locked sketch JSON list.
     */
    private static final String SKETCH_PREF = "sketch_pref";

    private static final String USER_LOGGED_IN = "user_logged_in";
    private static final String API_TOKEN = "api_token";
    private static final String DID_LOGIN_PROCESS = "did_login_process";
    private static final String CURRENT_APP_VERSION = "current_app_version";
    private static final String USER_LOGIN_TYPE = "user_login_type";

    /**
     * Passed as order to hasShownHint and setShownHint, which makes the key "shown_sketch_hint1".
     */
    public static final int ORDER_HINT_PALETTE = 1;

    public static int getDownloadSketchVersion(Context context) {
        return getIntPref(context, KeyDownloadSketchVersion, 0);
    }

    public static void setDownloadSketchVersion(Context context, int version) {
        setIntPref(context, KeyDownloadSketchVersion, version);
    }

    /**
     * Epoch milliseconds; 0 means no check was recorded, and setAppUsed28DaysAgo then leaves its
     * flag alone.
     */
    public static long getDownloadCheckTimestamp(Context context) {
        return getLongPref(context, KeyDownloadCheckTimestamp, 0);
    }

    public static void setDownloadCheckTimestamp(Context context, long timestamp) {
        setLongPref(context, KeyDownloadCheckTimestamp, timestamp);
    }

    /**
     * Recomputes the flag from the stored check timestamp; when that is 0 nothing is written, so
     * an earlier value stays.
     */
    public static void setAppUsed28DaysAgo(Context context) {
        long downloadedDate = getDownloadCheckTimestamp(context);
        if (downloadedDate != 0) {
            long current = new Date().getTime();
            // Integer division by 86,400,000 ms counts whole days, so "more than 27" means at
            // least 28 full days: 27.9 days gives 27 and false, and 28.0 days gives 28 and true.
            // The stored timestamp must be in the same epoch milliseconds as Date.getTime().
            setBooleanPref(context, KeyAppUsed28DaysAgo, (current - downloadedDate) / (1000 * 60 * 60 * 24) > 27);
        }
    }

    public static boolean isAppUsed28DaysAgo(Context context) {
        return getBooleanPref(context, KeyAppUsed28DaysAgo, false);
    }

    public static int getInformationVersion(Context context) {
        return getIntPref(context, KeyInformationVersion, 0);
    }

    public static void setInformationVersion(Context context, int version) {
        setIntPref(context, KeyInformationVersion, version);
    }

    public static boolean getCheckedNotificationSetting(Context context) {
        return getBooleanPref(context, KeyCheckInitialNotificationSetting, false);
    }

    public static void setCheckedNotificationSetting(Context context, boolean value) {
        setBooleanPref(context, KeyCheckInitialNotificationSetting, value);
    }

    public static boolean getAutoUpdateSketches(Context context) {
        return getBooleanPref(context, KeyAutoUpdateSketches, false);
    }

    public static void setAutoUpdateSketches(Context context, boolean value) {
        setBooleanPref(context, KeyAutoUpdateSketches, value);
    }

    public static boolean getReceiveNotification(Context context) {
        return getBooleanPref(context, KeyReceiveNotification, false);
    }

    public static void setReceiveNotification(Context context, boolean value) {
        setBooleanPref(context, KeyReceiveNotification, value);
    }

    /**
     * Returns 10 when no palette was ever selected.
     */
    public static long getSelectPaletteId(Context context) {
        return getLongPref(context, KeySelectedPaletteId, 10);
    }

    public static void setSelectPaletteId(Context context, long id) {
        setLongPref(context, KeySelectedPaletteId, id);
    }

    public static int getDaysFromAlarmSetToLastDayOfMonth(Context context) {
        return getIntPref(context, KeyDaysFromAlarmSetToLastDayOfMonth, 0);
    }

    public static void setDaysFromAlarmSetToLastDayOfMonth(Context context, int days) {
        setIntPref(context, KeyDaysFromAlarmSetToLastDayOfMonth, days);
    }

    /**
     * Reads 0 until incrementCountAdAppStarted first runs.
     */
    public static int getCountAdAppStarted(Context context) {
        return getIntPref(context, KeyInitialAdCount);
    }

    /**
     * Read-modify-write; apply() updates the in-memory value at once, so back-to-back calls on one
     * thread each see the previous increment.
     */
    public static void incrementCountAdAppStarted(Context context) {
        int count = getIntPref(context, KeyInitialAdCount);
        count += 1;
        setIntPref(context, KeyInitialAdCount, count);
    }

    public static void setColorMixModeSetting(Context context, boolean value) {
        setBooleanPref(context, COLOR_MODE_SETTING, value);
    }

    public static boolean getColorMixModeSetting(Context context) {
        return getBooleanPref(context, COLOR_MODE_SETTING, false);
    }


    /**
     * Adds the id to the locked list and drops it from the unlocked list. Returns true only when
     * the id was not already locked; otherwise it returns false and saves nothing.
     */
    public static boolean lockColorPalette(Context context, long paletteId) {
        boolean status = false;
        List<Long> lists = getLockedPalettes(context);
        List<Long> unlocked = getUnLockedPalettes(context);
        if (lists == null) {
            lists = new ArrayList<>();
        }


        if (lists.contains(paletteId) == false) {
            lists.add(paletteId);
            saveLockedPalette(context, lists);

            if (unlocked != null) {
                if (unlocked.contains(paletteId)) {
                    // paletteId is a primitive long, which cannot narrow to remove(int), so the
                    // boxed remove(Object) removes it by value.
                    unlocked.remove(paletteId);
                    saveUnLockedPalette(context, unlocked);
                }
            }

            status = true;
        }
        return status;
    }

    /**
     * Returns false without saving when the id is already unlocked. Otherwise it removes the id
     * from the locked list, appends it to the unlocked list and saves both lists.
     */
    public static boolean unLockColorPalette(Context context, long paletteId) {
        boolean status = false;
        ArrayList<Long> lockedPalettes = getLockedPalettes(context);
        ArrayList<Long> unLocked = getUnLockedPalettes(context);
        if (lockedPalettes == null) {
            lockedPalettes = new ArrayList<>();
        }
        if (unLocked == null) {
            unLocked = new ArrayList<>();
        }

        if (unLocked.contains(paletteId) == false) {
            // When more than two ids are already unlocked, the surplus entries are moved to the
            // locked list before the new id is added. For example, unlocked [4, 7, 9] plus 12
            // moves 4 to locked and leaves [7, 9, 12].
            if (unLocked.size() > 2) {
                int removeCount = unLocked.size() - 2;
                for (int i = 0; i < removeCount; i++) {
                    long willLockId = unLocked.get(i);
                    lockedPalettes.add(willLockId);
                    unLocked.remove(i);
                }
            }

            // 再度アンロックした場合はロック保存リストから削除
            if (lockedPalettes.contains(paletteId)) {
                // The boxed remove(Object) is chosen here too, so the id is matched by value.
                lockedPalettes.remove(paletteId);
            }

            // Saved even when nothing was removed, so entries moved by the trimming above are
            // kept.
            saveLockedPalette(context, lockedPalettes);

            unLocked.add(paletteId);
            saveUnLockedPalette(context, unLocked);
            status = true;
        }
        return status;
    }

    /**
     * Overwrites the whole stored list; commit() writes it to disk before returning.
     */
    public static void saveLockedPalette(Context context, List<Long> paletteIds) {
        SharedPreferences settings = context.getSharedPreferences(
                COLOR_PALETTE_PREF, 0);
        Editor editor = settings.edit();
        Gson gson = new Gson();

        String gsonPalette = gson.toJson(paletteIds);
        editor.putString(ColorPaletteLockSetting, gsonPalette);
        editor.commit();
    }

    public static void saveUnLockedPalette(Context context, List<Long> paletteIds) {
        SharedPreferences settings = context.getSharedPreferences(
                COLOR_PALETTE_PREF, 0);
        Editor editor = settings.edit();
        Gson gson = new Gson();

        String sGson = gson.toJson(paletteIds);
        editor.putString(ColorPaletteUnLockSetting, sGson);
        editor.commit();
    }

    /**
     * Returns null when the key was never written and an empty list when an empty list was saved,
     * so callers must handle both.
     */
    public static ArrayList<Long> getLockedPalettes(Context context) {
        List<Long> palettes = null;
        SharedPreferences settings = context.getSharedPreferences(COLOR_PALETTE_PREF, 0);
        if (settings.contains(ColorPaletteLockSetting)) {
            String jsonPalettes = settings.getString(ColorPaletteLockSetting, null);
            Gson gson = new Gson();
            Long[] palettestems = gson.fromJson(jsonPalettes,
                    Long[].class);

            // Arrays.asList gives a fixed-size view; copying it into an ArrayList lets callers add
            // and remove.
            List<Long> palettes1 = Arrays.asList(palettestems);
            palettes = new ArrayList<>(palettes1);

        } else {
            return null;
        }
        return (ArrayList<Long>) palettes;
    }


    /**
     * Same scheme as getLockedPalettes, reading the unlocked key.
     */
    public static ArrayList<Long> getUnLockedPalettes(Context context) {
        List<Long> unLockedPalettes = null;
        SharedPreferences settings = context.getSharedPreferences(COLOR_PALETTE_PREF, 0);

        if (settings.contains(ColorPaletteUnLockSetting)) {
            String json = settings.getString(ColorPaletteUnLockSetting, null);
            Gson g = new Gson();
            Long[] unlockedIds = g.fromJson(json, Long[].class);
            List<Long> unLockedPalettes1 = Arrays.asList(unlockedIds);
            unLockedPalettes = new ArrayList<>(unLockedPalettes1);

        } else {
            return null;
        }
        return (ArrayList<Long>) unLockedPalettes;
    }


    /**
     * Adding an id that is already present is a no-op with no write.
     */
    public static void lockSketch(Context context, long sketchId) {
        List<Long> lists = getLockedSketches(context);
        if (lists == null) {
            lists = new ArrayList<>();
        }

        if (lists.contains(sketchId) == false) {
            lists.add(sketchId);
            saveLockedSketches(context, lists);
        }
    }

    /**
     * Does nothing when no list was ever saved. An id that is not in the list leaves it unchanged,
     * but the list is still written back.
     */
    public static void unLockSketch(Context context, long sketchId) {
        ArrayList<Long> paletteList = getLockedSketches(context);
        if (paletteList != null) {
            // The cast picks remove(Object), so the id is matched by value rather than used as an
            // index.
            paletteList.remove((Long)sketchId);
            saveLockedSketches(context, paletteList);
            }
    }

    public static void saveLockedSketches(Context context, List<Long> sketchIds) {
        SharedPreferences settings = context.getSharedPreferences(
                SKETCH_PREF, 0);
        Editor editor = settings.edit();
        Gson gson = new Gson();

        String gsonSketch = gson.toJson(sketchIds);
        Log.d("irodori", "saveLockedSketches(): " + gsonSketch);
        editor.putString(SketchLockSetting, gsonSketch);
        editor.commit();
    }

    /**
     * Returns null when never saved, otherwise a mutable copy of the stored ids.
     */
    public static ArrayList<Long> getLockedSketches(Context context) {
        List<Long> sketchIds = null;
        SharedPreferences settings = context.getSharedPreferences(SKETCH_PREF, 0);
        if (settings.contains(SketchLockSetting)) {
            String jsonSketches = settings.getString(SketchLockSetting, null);
            Gson gson = new Gson();
            Long[] sketches = gson.fromJson(jsonSketches,
                    Long[].class);

            List<Long> sketchIds1 = Arrays.asList(sketches);
            sketchIds = new ArrayList<>(sketchIds1);

        } else {
            return null;
        }
        return (ArrayList<Long>) sketchIds;
    }


    /**
     * Adds a color to the history unless one with the same color code and mode is already there,
     * in which case it returns false without saving. The history is capped at five by dropping the
     * oldest entry before adding.
     */
    public static boolean addRecentUsedCircleColor(Context context, RecentCircleColor
            recentCircleColor) {
        List<RecentCircleColor> oldList = getRecentlyUsedCircleColor(context);
        if (oldList == null) {
            oldList = new ArrayList<>();
        } else {
            // The reader returns newest first; reversing restores the stored oldest-first order,
            // so index 0 is the oldest and add() puts the new color last.
            Collections.reverse(oldList);
        }

        boolean status = true;
        for (int i = 0; i < oldList.size(); i++) {
            if (oldList.get(i).getColorCode().equals(recentCircleColor.getColorCode()) &&
                    oldList.get(i).getMode() == recentCircleColor.getMode()) {
                status = false;
                Log.d(AppPreference.class.getSimpleName(), "color code: " + oldList.get(i).getColorCode() +
                        " mode: " + oldList.get(i).getMode());
                break;
            }
        }

        if (!status) {
            return false;
        } else {
            // After the reversal index 0 is the oldest color, so a sixth color evicts it.
            if (oldList.size() == 5) {
                oldList.remove(0);
            }
            oldList.add(recentCircleColor);
            saveRecentlyUsedCircleColor(context, oldList);
        }
        return true;
    }

    /**
     * Never returns null: a missing key or an empty string yields an empty list. The reversal
     * turns the stored oldest-first order into newest first.
     */
    public static ArrayList<RecentCircleColor> getRecentlyUsedCircleColor(Context context) {
        SharedPreferences preferences = getPrefs(context);
        ArrayList<RecentCircleColor> list = new ArrayList<>();
        if (preferences.contains(USED_COLOR_HISTORY)) {
            String jsonColors = preferences.getString(USED_COLOR_HISTORY, "");
            if (!"".equals(jsonColors)) {
                Gson gson = new Gson();
                RecentCircleColor[] circleColors = gson.fromJson(jsonColors, RecentCircleColor[].class);
                list = new ArrayList<>(Arrays.asList(circleColors));
            }
        }
        Collections.reverse(list);
        return list;
    }

    private static void saveRecentlyUsedCircleColor(Context context, List<RecentCircleColor>
            recentColorList) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        Gson gson = new Gson();
        String gsonColor = gson.toJson(recentColorList);
        editor.putString(USED_COLOR_HISTORY, gsonColor);
        editor.commit();
    }

    /**
     * The order is appended to the key, giving one flag per hint; order 1 reads
     * "shown_sketch_hint1".
     */
    public static boolean hasShownHint(Context context, int order) {
        return getBooleanPref(context, KeyShownSketchHint + order, false);
    }

    public static void setShownHint(Context context, int order, boolean shown) {
        setBooleanPref(context, KeyShownSketchHint + order, shown);
    }

    /**
     * The status is stored as the enum ordinal, so reordering UserStatus changes what stored
     * values mean. An out-of-range value falls back to NO_LOGIN.
     */
    public static UserStatus getUserStatus(Context context) {
        int status = getIntPref(context, USER_LOGGED_IN, UserStatus.NO_LOGIN.ordinal());
        UserStatus[] values = UserStatus.values();
        return status >= 0 && status < values.length ? values[status] : UserStatus.NO_LOGIN;
    }

    public static void setUserLoggedIn(Context context, UserStatus status) {
        setIntPref(context, USER_LOGGED_IN, status.ordinal());
    }

    public static int getUserId(Context context) {
        return getIntPref(context, USER_LOGIN_ID, 0);
    }

    public static void setUserId(Context context, int userId) {
        setIntPref(context, USER_LOGIN_ID, userId);
    }

    /**
     * Read from Hawk storage, not SharedPreferences; a missing token comes back as an empty
     * string.
     */
    public static String getAPIToken(Context context) {
        String token = Hawk.get(API_TOKEN);
        if (token == null) {
            token =  "";
        }
        return token;
    }

    public static void setAPIToken(Context context, String token) {
        Hawk.put(API_TOKEN, token);
    }

    public static boolean didLoginProcess(Context context) {
        return getBooleanPref(context, DID_LOGIN_PROCESS, false);
    }

    public static void doneLoginProcess(Context context) {
        setBooleanPref(context, DID_LOGIN_PROCESS, true);
    }

    public static int getCurrentAppVersion(Context context) {
        return getIntPref(context, CURRENT_APP_VERSION, 0);
    }

    /**
     * Stores the installed versionCode, which getVersionCode reports as 0 if the package lookup
     * fails.
     */
    public static void updateCurrentAppVersion(Context context) {
        setIntPref(context, CURRENT_APP_VERSION, getVersionCode(context));
    }

    public static int getLoginType(Context context) {
        return getIntPref(context, USER_LOGIN_TYPE, 0);
    }

    public static void setLoginType(Context context, int type) {
        setIntPref(context, USER_LOGIN_TYPE, type);
    }

    public static AppPlatform getAppPlatform() {
        // GOOGL_PLAY in the Google Play build, APP_PASS in any other.
        return Constants.FLAVOR_GOOGLE_PLAY.equals(BuildConfig.FLAVOR) ? AppPlatform.GOOGL_PLAY : AppPlatform.APP_PASS;
    }

    /**
     * Every scalar key in this class lives in this default file, apart from the palette and sketch
     * files.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Editor getPreferencesEditor(Context context) {
        return getPrefs(context).edit();
    }

    /**
     * A missing key reads as "".
     */
    public static String getStringPref(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    /**
     * apply() writes to disk in the background; the in-memory value is visible at once.
     */
    public static void setStringPref(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static int getIntPref(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static void setIntPref(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static long getLongPref(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    public static void setLongPref(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Unlike setLongPref, this writes with commit(), blocking until the value is on disk.
     */
    public static void putLong(Context context, String key, long value) {
        Editor editor = getPreferencesEditor(context);
        editor.putLong(key, value).commit();
    }

    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
