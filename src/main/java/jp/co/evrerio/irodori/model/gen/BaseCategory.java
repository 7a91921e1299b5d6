/*
 * Maps one row of the category table to a record whose values live in the ezsql AbstractRecord
 * store, read and written by key through typed getters and setters. setup declares the six columns
 * and their types. onCreate seeds the table by reading the bundled category.json asset into a JSON
 * array and saving one record per element. Each accessor pair shares a KEY_ constant, so the JSON
 * field name, column name and stored key are the same string.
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

public class BaseCategory extends AbstractRecord {
	public static String TABLE_NAME = "category";
	public static final String KEY_CATEGORY_ENG_NAME = "category_eng_name"; // カテゴリ英語名
	public static final String KEY_IS_UPDATED = "is_updated"; // is_updated
	public static final String KEY_CATEGORY_ID = "category_id"; // カテゴリID
	public static final String KEY_CATEGORY_NAME = "category_name"; // カテゴリ名
	public static final String KEY_THUMBNAIL_IMAGE_NAME = "thumbnail_image_name"; // サムネイル画像名
	public static final String KEY_PREFERENCE_COLOR = "preference_color"; // お気に入りカラー
	
	public String getTableName() {
		return TABLE_NAME;
	}

	public BaseCategory() {
		super();
	}

	public BaseCategory(Connection db) {
		super(db);
	}
	
	// --------------- スキーマによる自動生成 ここから ---------------
	public void setCategoryEngName(String category_eng_name)
	{
		set(KEY_CATEGORY_ENG_NAME,category_eng_name);
	}
	public String getCategoryEngName()
	{
		return getAsString(KEY_CATEGORY_ENG_NAME);
	}
	public void setIsUpdated(boolean is_updated)
	{
		set(KEY_IS_UPDATED,is_updated);
	}
	public boolean getIsUpdated()
	{
		return getAsBoolean(KEY_IS_UPDATED);
	}
	public void setCategoryId(String category_id)
	{
		set(KEY_CATEGORY_ID,category_id);
	}
	public String getCategoryId()
	{
		return getAsString(KEY_CATEGORY_ID);
	}
	public void setCategoryName(String category_name)
	{
		set(KEY_CATEGORY_NAME,category_name);
	}
	public String getCategoryName()
	{
		return getAsString(KEY_CATEGORY_NAME);
	}
	public void setThumbnailImageName(String thumbnail_image_name)
	{
		set(KEY_THUMBNAIL_IMAGE_NAME,thumbnail_image_name);
	}
	public String getThumbnailImageName()
	{
		return getAsString(KEY_THUMBNAIL_IMAGE_NAME);
	}
	public void setPreferenceColor(String preference_color)
	{
		set(KEY_PREFERENCE_COLOR,preference_color);
	}
	public String getPreferenceColor()
	{
		return getAsString(KEY_PREFERENCE_COLOR);
	}
	/**
	 * Entries go into a LinkedHashMap, so the columns keep the order they are put in here; each
	 * type lines up with its accessor, for example is_updated is BOOLEAN and is read with
	 * getAsBoolean.
	 */
	public void setup(LinkedHashMap<String, FieldType> columns) {
		columns.put(KEY_CATEGORY_ENG_NAME, FieldType.TEXT);
		columns.put(KEY_IS_UPDATED, FieldType.BOOLEAN);
		columns.put(KEY_CATEGORY_ID, FieldType.TEXT);
		columns.put(KEY_CATEGORY_NAME, FieldType.TEXT);
		columns.put(KEY_THUMBNAIL_IMAGE_NAME, FieldType.TEXT);
		columns.put(KEY_PREFERENCE_COLOR, FieldType.TEXT);
	}
	/**
	 * Seeds rows through the given SQLiteDatabase handle rather than the shared Connection; each
	 * record is bound to db with setDBH before it is saved.
	 */
	public void onCreate(Context context, SQLiteDatabase db) {
		// Fixed at -1, so the raw-resource branch is never taken and the data always comes from
		// the asset.
		int resourceId = -1;
		InputStream is;
		if (resourceId > 0) {
			is = context.getResources().openRawResource(resourceId);
		} else {
			try {
				is = context.getAssets().open("ezsql/data/category.json");
			} catch (Exception e) {
				// When the asset cannot be opened, nothing is seeded and no error is reported.
				return;
			}
		}
		JSONArray jsonArray = null;
		// The \\A delimiter matches only at the start of input, so next() returns the whole file
		// as one token, decoded as UTF-8.
		Scanner scanner = new Scanner(is, "UTF-8");
		try {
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

			BaseCategory instance = new BaseCategory();
			instance.setDBH(db);
			// If a key is missing or has the wrong type, the remaining setters are skipped, but
			// the record below is still saved with the fields set so far.
			try {
				instance.setCategoryEngName(jsonObj.getString(KEY_CATEGORY_ENG_NAME));
				instance.setIsUpdated(jsonObj.getBoolean(KEY_IS_UPDATED));
				instance.setCategoryId(jsonObj.getString(KEY_CATEGORY_ID));
				instance.setCategoryName(jsonObj.getString(KEY_CATEGORY_NAME));
				instance.setThumbnailImageName(jsonObj.getString(KEY_THUMBNAIL_IMAGE_NAME));
				instance.setPreferenceColor(jsonObj.getString(KEY_PREFERENCE_COLOR));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// saving instance into database
			instance.save();

		}
	}

	// --------------- スキーマによる自動生成 ここまで ---------------
}
