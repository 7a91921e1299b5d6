/*
 * Circle colors stored as HSV values per palette row. On upgrade, onPostUpgrade prunes the table
 * against color_palette, resets its autoincrement counter, then either calls migration to insert
 * bundled colors for palettes that are not customizable or rebuilds an empty table through
 * onCreate. getColors lists one palette's colors, and convertToIntColor turns a row into an
 * Android color int.
 */
package jp.co.evrerio.irodori.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import jp.co.evrerio.irodori.model.gen.BaseCircleColor;
import jp.co.mirezo.ezsql.Connection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleColor extends BaseCircleColor {

    public CircleColor() {
    }

    public CircleColor(Connection db) {
        super(db);
    }

    /**
     * @param context The context
     * @param db The writable sqlite database to migrate to this platform
     */
    @Override
    public void onCreate(Context context, SQLiteDatabase db) {
        super.onCreate(context, db);
    }



    /**
     * @param context The context
     * @param db The writable sqlite database to migrate to this platform
     * @param oldVersion The previous version that was installed on the user's device
     * @param newVersion The current version that was requested by the developer
     */
    @Override
    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     *  Keeps only the colors of customizable palettes and reloads the rest from assets.
     *
     * @param context
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onPostUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > 1) {
            // Rows survive only when their palette has is_customizable = 1 in color_palette.
            db.execSQL("DELETE FROM circle_color WHERE color_palette_id NOT IN (SELECT _id FROM color_palette where is_customizable = 1);");
            long count = DatabaseUtils.queryNumEntries(db, this.getTableName());
            // Sets the autoincrement counter to the number of rows left; SQLite then takes the
            // next id from this counter or the largest existing id, whichever is larger.
            db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ="+ count + " WHERE NAME='circle_color';");

            // A non-empty table means customizable colors remain, so migration adds only the other
            // palettes' colors; an empty table is rebuilt through onCreate.
            if(count > 0) {
                migration(context, db);
            }else {
                // create all if table is empty
                onCreate(context, db);
            }
        }
    }


    public ArrayList<CircleColor> getColors(long paletteId, String asc) {
        ArrayList<CircleColor> colors;
        // paletteId is written as a number; asc follows the row id column as the sort direction.
        String where = String.format("%s = %d", KEY_COLOR_PALETTE_ID, paletteId);
        String orderClause = String.format("%s %s", KEY_ROW_ID, asc);
        colors = setWhere(where).setOrderBy(orderClause).fetchAll();
        return colors;
    }

    public int convertToIntColor() {
        // Android's HSV ranges apply: hue 0 to 360 degrees, saturation and value 0 to 1; the
        // result is opaque, e.g. 0, 1, 1 gives 0xFFFF0000.
        float[] hsv = new float[3] ;
        hsv[0] = Double.valueOf(getH()).floatValue();
        hsv[1] = Double.valueOf(getS()).floatValue();
        hsv[2] = Double.valueOf(getV()).floatValue();
        return Color.HSVToColor(hsv);
    }

    private void migration(Context context, SQLiteDatabase database) {
        InputStream in;

        // Fixed at -1, so the asset file is always the source; if it cannot be opened the
        // migration ends without inserting.
        int resource_id = -1;

        if (resource_id > 0) {
            in = context.getResources().openRawResource(resource_id);
        } else {
            try {
                in = context.getAssets().open("ezsql/data/circle_color.json");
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


        String sql = "SELECT _id FROM " + ColorPalette.TABLE_NAME+  " WHERE is_customizable = 1;";
        // Collects the row ids of customizable palettes from the same database handle the inserts
        // use.
        Cursor c = database.rawQuery(sql, null);
        ArrayList<Long> ids = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                long id = c.getInt(c.getColumnIndex(KEY_ROW_ID));
                ids.add(id);
            }
        } finally {
            c.close();
        }

        for (int i = 0; i < instances.length(); i++) {
            JSONObject data = null;

            try {
                data = instances.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BaseCircleColor item = new BaseCircleColor();
            // Bound to the database being upgraded, the one passed in to migration.
            item.setDBH(database);

            try {
                item.setV(data.getDouble(KEY_V));
                item.setS(data.getDouble(KEY_S));
                item.setColorPaletteId(data.getLong(KEY_COLOR_PALETTE_ID));
                item.setH(data.getDouble(KEY_H));
                item.setPenIndex(data.getInt(KEY_PEN_INDEX));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Colors of customizable palettes are skipped because their rows were kept by the
            // DELETE in onPostUpgrade.
            if (!ids.contains(item.getColorPaletteId())) {
                item.save();
                Log.d("circle_color", "circle id: " + item.getId());

            }

        }


    }


}
