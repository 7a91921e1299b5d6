package jp.co.evrerio.irodori.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.model.gen.BaseColorPalette;
import jp.co.mirezo.ezsql.Connection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Color palette rows loaded from bundled JSON. The lock state of non-customizable palettes is kept
 * in preferences by row id.
 */
public class ColorPalette extends BaseColorPalette {

    boolean isUpdate = true;
    int currentCustomizableCount;

    public ColorPalette() {
    }

    public ColorPalette(Connection db) {
        super(db);
    }

    /**
     * Loads the palettes from the bundled data.
     *
     * @param context  The context
     * @param database The writable sqlite database to migrate to this platform
     */
    @Override
    public void onCreate(Context context, SQLiteDatabase database) {
        // onCreate and onPostUpgrade both come through here, so the flag is always false once
        // loading runs.
        isUpdate = false;
        migration(context, database);
    }


    /**
     * @param context    The context
     * @param db         The writable sqlite database to migrate to this platform
     * @param oldVersion The previous version that was installed on the user's device
     * @param newVersion The current version that was requested by the developer
     */
    @Override
    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     *  Deletes all palettes and recreates them.
     *
     * @param context
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onPostUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > 1) {
            // All palettes are deleted and reloaded.
            db.execSQL("DELETE FROM color_palette;");
            // Resetting the sequence to 0 gives reloaded palettes ids from 1 in JSON order.
            // Preference unlocks and circle_color.color_palette_id refer to these ids.
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME='color_palette';");
            onCreate(context, db);
        }
    }

    public ArrayList<ColorPalette> getAllPalettes(String asc) {
        ArrayList<ColorPalette> colorPaletteList;
        String orderClause = String.format("%s %s", KEY_ROW_ID, asc);
        colorPaletteList = setOrderBy(orderClause).fetchAll();
        return colorPaletteList;
    }

    private void migration(Context context, SQLiteDatabase database) {
        InputStream in;

        int resource_id = -1;

        if (resource_id > 0) {
            in = context.getResources().openRawResource(resource_id);
        } else {
            try {
                in = context.getAssets().open("ezsql/data/color_palette.json");
            } catch (Exception e) {
                return;
            }
        }

        JSONArray instances = null;
        try {
            // Converting inputstream to JSONArray
            instances = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Connection.getInstance().getDateTimeFormatter();

        // Palettes unlocked before this load count toward the limit of 3.
        ArrayList<Long> oldUnlockList = AppPreference.getUnLockedPalettes(context);
        if (oldUnlockList == null) {
            oldUnlockList = new ArrayList<>();
        }
        // Example: 2 palettes already unlocked leaves room to unlock 1 more here.
        int unlockCount = oldUnlockList.size();

        for (int i = 0; i < instances.length(); i++) {
            JSONObject data = null;

            try {
                data = instances.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BaseColorPalette item = new BaseColorPalette();
            item.setDBH(database);

            boolean isLocked = false;
            try {
                item.setPaletteName(data.getString("palette_name"));
                item.setPaletteEngName(data.getString("palette_eng_name"));
                item.setIsCustomizable(data.getBoolean("is_customizable"));
                Log.d("color_palette", "palette is locked: " + data.getBoolean("is_locked"));
                isLocked = data.getBoolean("is_locked");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Saved before the lock handling because the preferences are keyed by the new row id.
            item.save();
            // Customizable palettes never get a lock entry.
            if (!item.getIsCustomizable()){
                // unlock palettes until 3 are unlocked.
                if (!isLocked && unlockCount < 3){
                    // The count grows only when unLockColorPalette returns true.
                    if (AppPreference.unLockColorPalette(context, item.getId())){
                        unlockCount++;
                    }
                }else if (!oldUnlockList.contains(item.getId()) ){
                    // if the palette is not in old unlock list, should lock it.
                    AppPreference.lockColorPalette(context, item.getId());
                }
            }


        }
    }

    public String getLocalizedPaletteName() {
        boolean isGooglePlay = Constants.isThisGooglePlayFlavor();
        if (isGooglePlay) {
            boolean isJapanese = Constants.isDefaultLanguageJapanese();
            if (isJapanese)
                return getPaletteName();
            else
                return getPaletteEngName();
        } else
            return getPaletteName();

    }





}
