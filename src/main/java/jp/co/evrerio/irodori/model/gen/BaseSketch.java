/*
 * Maps one row of the sketch table: difficulty, file name, Japanese and English names, a sketch
 * id, favourite and new flags, the date it was favourited, and the owning category's id.
 * getCategory returns the joined Category through the category_id relation, setup declares the
 * nine columns, and onCreate seeds rows from the sketch.json asset. During seeding, an entry with
 * any missing or malformed required field is skipped, while an absent favourite date is allowed
 * and left unset.
 */
package jp.co.evrerio.irodori.model.gen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Scanner;

import jp.co.evrerio.irodori.model.Category;
import jp.co.mirezo.ezsql.AbstractRecord;
import jp.co.mirezo.ezsql.Connection;
import jp.co.mirezo.ezsql.FieldType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseSketch extends AbstractRecord {
	public static String TABLE_NAME = "sketch";
    /** スケッチの難易度 */
	public static final String KEY_DIFFICULTY = "difficulty"; // スケッチの難易度
    /** スケッチのファイル名 */
	public static final String KEY_SKETCH_FILE_NAME = "sketch_file_name"; // スケッチファイル名
    /** スケッチ名_英 */
	public static final String KEY_SKETCH_NAME_ENG = "sketch_name_eng"; // スケッチ名_英
    /** スケッチID */
	public static final String KEY_SKETCH_ID = "sketch_id"; // スケッチID
    /** スケッチ名 */
	public static final String KEY_SKETCH_NAME = "sketch_name"; // スケッチ名
    /** お気に入りフラグ */
	public static final String KEY_IS_FAVOURITE = "is_favourite"; // お気に入りフラグ
    /** スケッチが新規かどうか */
	public static final String KEY_IS_NEW = "is_new"; // 新規スケッチ
    /** お気に入りに登録された日時 */
	public static final String KEY_FAVOURITE_UPDATE_DATE = "favourite_update_date"; // お気に入りにした日時
    /**  所属カテゴリ */
	public static final String KEY_CATEGORY_ID = "category_id"; //  所属カテゴリ


    public String getTableName() {
		return TABLE_NAME;
	}

	public BaseSketch() {
		super();
	}

	public BaseSketch(Connection db) {
		super(db);
	}

    // --------------- スキーマによる自動生成 ここから ---------------
	public void setDifficulty(int difficulty)
	{
		set(KEY_DIFFICULTY,difficulty);
	}
	public int getDifficulty()
	{
		return getAsInteger(KEY_DIFFICULTY);
	}
	public void setSketchFileName(String sketch_file_name)
	{
		set(KEY_SKETCH_FILE_NAME,sketch_file_name);
	}
	public String getSketchFileName()
	{
		return getAsString(KEY_SKETCH_FILE_NAME);
	}
	public void setSketchNameEng(String sketch_name_eng)
	{
		set(KEY_SKETCH_NAME_ENG,sketch_name_eng);
	}
	public String getSketchNameEng()
	{
		return getAsString(KEY_SKETCH_NAME_ENG);
	}
	/**
	 * sketch_id is a String and a TEXT column here, while the my_sketch table holds its sketch_id
	 * as a long.
	 */
	public void setSketchId(String sketch_id)
	{
		set(KEY_SKETCH_ID,sketch_id);
	}
	public String getSketchId()
	{
		return getAsString(KEY_SKETCH_ID);
	}
	public void setSketchName(String sketch_name)
	{
		set(KEY_SKETCH_NAME,sketch_name);
	}
	public String getSketchName()
	{
		return getAsString(KEY_SKETCH_NAME);
	}
	public void setIsFavourite(boolean is_favourite)
	{
		set(KEY_IS_FAVOURITE,is_favourite);
	}
	public boolean getIsFavourite()
	{
		return getAsBoolean(KEY_IS_FAVOURITE);
	}
	public void setIsNew(boolean is_new)
	{
		set(KEY_IS_NEW,is_new);
	}
	public boolean getIsNew()
	{
		return getAsBoolean(KEY_IS_NEW);
	}
	public void setFavouriteUpdateDate(Date favourite_update_date)
	{
		set(KEY_FAVOURITE_UPDATE_DATE,favourite_update_date);
	}
	/**
	 * Returns whatever getAsDate yields for the column; onCreate never sets it for entries whose
	 * favourite date is absent or null.
	 */
	public Date getFavouriteUpdateDate()
	{
		return getAsDate(KEY_FAVOURITE_UPDATE_DATE);
	}
	public void setCategoryId(long category_id)
	{
		set(KEY_CATEGORY_ID,category_id);
	}
	public long getCategoryId()
	{
		return getAsLong(KEY_CATEGORY_ID);
	}

	/**
	 * Declares category_id as the relation column that pairs with getCategory.
	 */
	public String getRelationIdName() {
		return KEY_CATEGORY_ID;
	}

	public Category getCategory() {
		// The cast is unchecked, so any joined entity other than a Category throws
		// ClassCastException, while null is returned as is.
		return (Category) getJoinEntity();
	}

	/**
	 * The flags use FieldType.BOOL, the favourite date DATE and category_id LONG; each type lines
	 * up with the getAs call its getter uses.
	 */
	public void setup(
			LinkedHashMap<String, FieldType> columns) {
		columns.put(KEY_DIFFICULTY, FieldType.INTEGER);
		columns.put(KEY_SKETCH_FILE_NAME, FieldType.TEXT);
		columns.put(KEY_SKETCH_NAME_ENG, FieldType.TEXT);
		columns.put(KEY_SKETCH_ID, FieldType.TEXT);
		columns.put(KEY_SKETCH_NAME, FieldType.TEXT);
		columns.put(KEY_IS_FAVOURITE, FieldType.BOOL);
		columns.put(KEY_IS_NEW, FieldType.BOOL);
		columns.put(KEY_FAVOURITE_UPDATE_DATE, FieldType.DATE);
		columns.put(KEY_CATEGORY_ID, FieldType.LONG);
	}

	public void onCreate(Context context, SQLiteDatabase db) {
		// Fixed at -1, so the asset branch is always the one taken.
		int resourceId = -1;
		InputStream is;
		if (resourceId > 0) {
			is = context.getResources().openRawResource(resourceId);
		} else {
			try {
				is = context.getAssets().open("ezsql/data/sketch.json");
			} catch (Exception e) {
				// With no sketch.json asset, no rows are seeded and nothing is logged.
				return;
			}
		}
		JSONArray jsonArray = null;
		Scanner scanner = new Scanner(is, "UTF-8");
		try {
			// Using \\A, the start of input, as the delimiter makes next() return the entire file.
			jsonArray = new JSONArray(scanner
					.useDelimiter("\\A").next());
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Closing the scanner also closes the asset stream.
			scanner.close();
		}

		// Fetched once and reused for every entry's favourite date.
		SimpleDateFormat dt = Connection.getInstance().getDateTimeFormatter();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = null;
			try {
				jsonObj = jsonArray.getJSONObject(i);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A fresh record per element, bound to the db passed in, so a skipped entry leaves no
			// values behind.
			BaseSketch instance = new BaseSketch();
			instance.setDBH(db);
			// Setters run in order and one exception ends the block; such an entry is skipped
			// rather than saved without its later fields, such as category_id.
			try {
				// getInt and getLong accept numbers or numeric strings; getBoolean accepts true
				// and false, or those words as strings.
				instance.setDifficulty(jsonObj.getInt(KEY_DIFFICULTY));
				instance.setSketchFileName(jsonObj.getString(KEY_SKETCH_FILE_NAME));
				instance.setSketchNameEng(jsonObj.getString(KEY_SKETCH_NAME_ENG));
				instance.setSketchId(jsonObj.getString(KEY_SKETCH_ID));
				instance.setSketchName(jsonObj.getString(KEY_SKETCH_NAME));
				instance.setIsFavourite(jsonObj.getBoolean(KEY_IS_FAVOURITE));
				// is_new is required, so an entry without it is skipped.
				instance.setIsNew(jsonObj.getBoolean(KEY_IS_NEW));
				// An absent or null favourite date is left unset. parse throws on text that does
				// not match the formatter.
				if (!jsonObj.isNull(KEY_FAVOURITE_UPDATE_DATE)) {
					instance.setFavouriteUpdateDate(dt.parse(jsonObj
							.getString(KEY_FAVOURITE_UPDATE_DATE)));
				}
				instance.setCategoryId(jsonObj.getLong(KEY_CATEGORY_ID));
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			// saving instance into database
			instance.save();

		}
	}
	// --------------- スキーマによる自動生成 ここまで ---------------
}
