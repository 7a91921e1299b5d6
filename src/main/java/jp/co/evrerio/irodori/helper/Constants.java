/*
 * Holds app-wide constants: scales, layout sizes, request codes, string keys and numeric mode
 * codes for post menus. It also offers a few static checks. checkIsSketchLocked reads the locked
 * sketch id list from AppPreference and searches it. The flavor checks compare BuildConfig.FLAVOR
 * with "googlePlay", and the language check compares the default locale's language code with
 * Japanese. None of the methods keeps state between calls.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import jp.co.evrerio.irodori.BuildConfig;

public class Constants {
    public static final float SCALE = 1.0F;
    public static final float BASE_SCALE = 0.9F;
    public static final float MULTIPLE_SCALE = 4.0F;
    public static final int GRID_LAYOUT_COLUMNS = 5;
    public static final int POINTER_LENGTH_DP = 40;
    public static final int POINTER_LINE_WIDTH_DP = 2;
    public static final int POST_MAX_CHARACTER_LENGTH = 255;

    public static final int PLATFORM_APP_PASS = 1;
    public static final int PLATFORM_GOOGLE_PLAY = 2;
    public static final String FLAVOR_GOOGLE_PLAY = "googlePlay";

    /**
     * Every key here is a distinct string, so no two of them collide when several are stored in
     * the same bundle or preference file.
     */
    public static final String PARAM_PALETTE_ID = "color_palette_id";
    public static final String PARAM_SKETCH_ID = "sketch_id";
    public static final String PARAM_MY_SKETCH_ID = "my_sketch_id";
    public static final String PARAM_HAS_WORKING_FILE = "sketch_working_file";
    public static final String PARAM_RESTORE_SKETCH = "restore_cache_sketch";
    public static final String PARAM_OVERLAY_BITMAP = "overlay_bitmap";
    public static final String PARAM_WORKING_BITMAP = "working_bitmap";
    public static final String PARAM_BUNDLE_RESTORE_BITMAP = "cache_bitmap";

    public static final String VIDEO_REWARD_APP_ID = "1150582";
    public static final String DISPLAY_AD_APP_ID = "display_ad_app_id";
    public static final String KEY_USER_ID = "key_user_id";

    public static final String API_TOKEN = "api_token";
    public static final String FLAG_DISPLAY_AD = "flag_display_ad";
    public static final String FLAG_IS_SKETCH_UNLOCK = "flag_is_sketch_unlock";

    /**
     * The request codes 100, 101, 105 and 110 are all different, so a result handler can tell
     * which request came back by its code alone.
     */
    public static final int SHARE_REQUEST_CODE = 100;
    public static final int SCROLL_REQUEST_CODE = 101;
    public static final int SELECT_PALETTE_REQUEST_CODE = 105;
    public static final int AD_DISPLAY_ACTIVITY_CODE = 110;



    // Post Menu Type
    public static final int MODE_SEARCH_EXPLORE = 0;
    /**
     * The mode codes run from 0 to 17 with no gaps or repeats, and MODE_SEARCH_BOOKMARK sits at 17
     * after the view modes. A new mode should take 18 so that every code stays unique.
     */
    public static final int MODE_SEARCH_USER_PROFILE = 1;
    public static final int MODE_SEARCH_DETAIL_POST = 2;
    public static final int MODE_SEARCH_USER_FOLLOWER = 3;
    public static final int MODE_SEARCH_USER_FOLLOWING = 4;
    public static final int MODE_TIMELINE = 5;
    public static final int MODE_TIMELINE_USER_PROFILE = 6;
    public static final int MODE_TIMELINE_DETAIL_POST = 7;
    public static final int MODE_TIMELINE_USER_FOLLOWER = 8;
    public static final int MODE_TIMELINE_USER_FOLLOWING = 9;
    public static final int MODE_TIMELINE_BOOKMARK = 10;
    public static final int MODE_PROFILE_USER_PROFILE = 11;
    public static final int MODE_PROFILE_DETAIL_POST = 12;
    public static final int MODE_PROFILE_BOOKMARK = 13;
    public static final int MODE_PROFILE_SETTINGS_MENU = 14;
    public static final int MODE_VIEW_FOLLOWER = 15;
    public static final int MODE_VIEW_FOLLOWING = 16;
    public static final int MODE_SEARCH_BOOKMARK = 17;


    public static final int DEFAULT_ZERO = 0;
    public static final int INCLUDE_SUB_TITLE = 1;
    public static final int DISPLAY_ICON = 1;
    public static final float FADE_OUT_FRACTION = 0.03F;
    public static final int DISTANCE_SWIPE_REFRESH = 750;

    /**
     * Returns true only when sketchId appears in the stored list, found by a linear scan. A null
     * list means nothing is locked, and an empty list also falls through to false. For example,
     * with stored ids [3, 8], sketch 8 gives true and sketch 5 gives false.
     */
    public static boolean checkIsSketchLocked(Context context, long sketchId) {
        List<Long> lockedSketchList = AppPreference.getLockedSketches(context);
        if (lockedSketchList == null) {
            return false;
        } else {
            for (long accessSketchId : lockedSketchList) {
                if (accessSketchId == sketchId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls equals on the constant rather than on FLAVOR, so a null flavor would give false
     * instead of throwing.
     */
    public static boolean isGeneralUser() {
        // True only in the Google Play build.
        return FLAVOR_GOOGLE_PLAY.equals(BuildConfig.FLAVOR);
    }

    /**
     * Same flavor check as isGeneralUser(): true only in the Google Play build.
     */
    public static boolean isThisGooglePlayFlavor() {
        return FLAVOR_GOOGLE_PLAY.equals(BuildConfig.FLAVOR);
    }

    /**
     * Compares only the language code, so Japanese counts for any country variant. The answer
     * follows the default locale at the moment of the call, so it changes if the user switches
     * language while the app runs.
     */
    public static boolean isDefaultLanguageJapanese() {
        String defaultLanguageString = Locale.getDefault().getLanguage();
        return defaultLanguageString.equals(Locale.JAPANESE.getLanguage());
    }
}
