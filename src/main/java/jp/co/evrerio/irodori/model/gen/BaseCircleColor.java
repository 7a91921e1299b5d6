/*
 * Maps one row of the circle_color table: a pen index, three double values stored under v, h and
 * s, and the id of the color_palette row it belongs to. setup declares those five columns, and
 * getColorPalette returns the joined palette record. onCreate fills the table from the
 * circle_color.json asset, saving one record per array element.
 */
package jp.co.evrerio.irodori.model.gen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Scanner;

import jp.co.evrerio.irodori.model.ColorPalette;
import jp.co.mirezo.ezsql.AbstractRecord;
import jp.co.mirezo.ezsql.Connection;
import jp.co.mirezo.ezsql.FieldType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseCircleColor extends AbstractRecord {
	public static String TABLE_NAME = "circle_color";
	public static final String KEY_PEN_INDEX = "pen_index";
	public static final String KEY_V = "v";
	public static final String KEY_H = "h";
	public static final String KEY_S = "s";
	public static final String KEY_COLOR_PALETTE_ID = "color_palette_id";
	
	public String getTableName() {
		return TABLE_NAME;
	}

	public BaseCircleColor() {
		super();
	}

	public BaseCircleColor(Connection db) {
		super(db);
	}
	
	// --------------- スキーマによる自動生成 ここから ---------------
	public void setPenIndex(int pen_index)
	{
		set(KEY_PEN_INDEX,pen_index);
	}
	public int getPenIndex()
	{
		return getAsInteger(KEY_PEN_INDEX);
	}
	public void setV(double v)
	{
		set(KEY_V,v);
	}
	public double getV()
	{
		return getAsDouble(KEY_V);
	}
	public void setH(double h)
	{
		set(KEY_H,h);
	}
	public double getH()
	{
		return getAsDouble(KEY_H);
	}
	public void setS(double s)
	{
		set(KEY_S,s);
	}
	public double getS()
	{
		return getAsDouble(KEY_S);
	}
	public void setColorPaletteId(long color_palette_id)
	{
		set(KEY_COLOR_PALETTE_ID,color_palette_id);
	}
	public long getColorPaletteId()
	{
		return getAsLong(KEY_COLOR_PALETTE_ID);
	}
	/**
	 * Names color_palette_id as this record's relation column; getColorPalette reads the joined
	 * entity that goes with it.
	 */
	public String getRelationIdName()
	{
		return KEY_COLOR_PALETTE_ID;
	}
	public ColorPalette getColorPalette()
	{
		// The cast is unchecked, so a joined entity of any other type throws ClassCastException; a
		// null join returns null.
		return (ColorPalette)getJoinEntity();
	}
	/**
	 * Column types follow the accessors: pen_index is INTEGER, v, h and s are DOUBLE, and
	 * color_palette_id is LONG.
	 */
	public void setup(LinkedHashMap<String, FieldType> columns) {
		columns.put(KEY_PEN_INDEX, FieldType.INTEGER);
		columns.put(KEY_V, FieldType.DOUBLE);
		columns.put(KEY_H, FieldType.DOUBLE);
		columns.put(KEY_S, FieldType.DOUBLE);
		columns.put(KEY_COLOR_PALETTE_ID, FieldType.LONG);
	}
	public void onCreate(Context context, SQLiteDatabase db) {
		// Fixed at -1, so the data is always read from the asset.
		int resourceId = -1;
		InputStream is;
		if (resourceId > 0) {
			is = context.getResources().openRawResource(resourceId);
		} else {
			try {
				is = context.getAssets().open("ezsql/data/circle_color.json");
			} catch (Exception e) {
				// A missing asset means nothing is seeded and nothing is reported.
				return;
			}
		}
		JSONArray jsonArray = null;
		Scanner scanner = new Scanner(is, "UTF-8");
		try {
			// The \\A delimiter makes next() return the whole asset as one string.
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

			BaseCircleColor instance = new BaseCircleColor();
			instance.setDBH(db);
			// getInt, getDouble and getLong also accept numeric strings. A missing key stops the
			// later setters, but the record is still saved with the earlier ones.
			try {
				instance.setPenIndex(jsonObj.getInt(KEY_PEN_INDEX));
				instance.setV(jsonObj.getDouble(KEY_V));
				instance.setH(jsonObj.getDouble(KEY_H));
				instance.setS(jsonObj.getDouble(KEY_S));
				instance.setColorPaletteId(jsonObj.getLong(KEY_COLOR_PALETTE_ID));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// saving instance into database
			instance.save();

		}
	}
	// --------------- スキーマによる自動生成 ここまで ---------------
}
