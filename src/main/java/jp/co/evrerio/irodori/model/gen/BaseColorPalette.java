/*
 * Maps one row of the color_palette table: a name, an English name and a flag for whether the
 * palette is customizable. setup declares the three columns. onCreate reads the color_palette.json
 * asset and saves one record per array element through the database handle it is given. Circle
 * color rows point back to these rows through their color_palette_id column.
 */
package jp.co.evrerio.irodori.model.gen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Scanner;

import jp.co.mirezo.ezsql.AbstractRecord;
import jp.co.mirezo.ezsql.Connection;
import jp.co.mirezo.ezsql.FieldType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseColorPalette extends AbstractRecord {
	public static String TABLE_NAME = "color_palette";
	public static final String KEY_PALETTE_NAME = "palette_name";
	public static final String KEY_PALETTE_ENG_NAME = "palette_eng_name";
	public static final String KEY_IS_CUSTOMIZABLE = "is_customizable";
	
	public String getTableName() {
		return TABLE_NAME;
	}

	public BaseColorPalette() {
		super();
	}

	public BaseColorPalette(Connection db) {
		super(db);
	}
	
	// --------------- スキーマによる自動生成 ここから ---------------
	public void setPaletteEngName(String palette_eng_name)
	{
		set(KEY_PALETTE_ENG_NAME,palette_eng_name);
	}
	public String getPaletteEngName()
	{
		return getAsString(KEY_PALETTE_ENG_NAME);
	}
	public void setPaletteName(String palette_name)
	{
		set(KEY_PALETTE_NAME,palette_name);
	}
	public String getPaletteName()
	{
		return getAsString(KEY_PALETTE_NAME);
	}
	public void setIsCustomizable(boolean is_customizable)
	{
		set(KEY_IS_CUSTOMIZABLE,is_customizable);
	}
	public boolean getIsCustomizable()
	{
		return getAsBoolean(KEY_IS_CUSTOMIZABLE);
	}
	/**
	 * The flag column uses FieldType.BOOL and is read back with getAsBoolean; the two name columns
	 * are TEXT.
	 */
	public void setup(LinkedHashMap<String, FieldType> columns) {
		columns.put(KEY_PALETTE_ENG_NAME, FieldType.TEXT);
		columns.put(KEY_PALETTE_NAME, FieldType.TEXT);
		columns.put(KEY_IS_CUSTOMIZABLE, FieldType.BOOL);
	}
	public void onCreate(Context context, SQLiteDatabase db) {
		// Fixed at -1, so only the asset path is used.
		int resourceId = -1;
		InputStream is;
		if (resourceId > 0) {
			is = context.getResources().openRawResource(resourceId);
		} else {
			try {
				is = context.getAssets().open("ezsql/data/color_palette.json");
			} catch (Exception e) {
				// Without the asset, the method ends quietly and no palettes are seeded.
				return;
			}
		}
		JSONArray jsonArray = null;
		Scanner scanner = new Scanner(is, "UTF-8");
		try {
			// Reading up to \\A, the start of input, yields the whole file as a single token.
			jsonArray = new JSONArray(
					scanner.useDelimiter("\\A")
							.next());
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Closing the scanner also closes the asset stream.
			scanner.close();
		}

		Connection.getInstance().getDateTimeFormatter();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = null;
			try {
				jsonObj = jsonArray.getJSONObject(i);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			BaseColorPalette instance = new BaseColorPalette();
			// Each element gets a fresh record bound to db, so values never carry over between
			// entries.
			instance.setDBH(db);
			// An entry lacking is_customizable is still saved, holding just the two names set
			// before the failure.
			try {
				instance.setPaletteEngName(jsonObj.getString(KEY_PALETTE_ENG_NAME));
				instance.setPaletteName(jsonObj.getString(KEY_PALETTE_NAME));
				instance.setIsCustomizable(jsonObj.getBoolean(KEY_IS_CUSTOMIZABLE));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// saving instance into database
			instance.save();

		}
	}
	// --------------- スキーマによる自動生成 ここまで ---------------
}
