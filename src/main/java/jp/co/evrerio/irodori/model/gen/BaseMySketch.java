/*
 * Maps one row of the my_sketch table: the sketch it refers to, a file name, and created and
 * updated dates. getSketch returns the joined Sketch through the sketch_id relation, setup
 * declares the four columns, and onCreate seeds rows from the my_sketch.json asset. As in
 * BaseSketch, and unlike the category and palette seeders, an entry that fails any field is
 * skipped instead of saved partly filled.
 */
package jp.co.evrerio.irodori.model.gen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Scanner;

import jp.co.evrerio.irodori.model.Sketch;
import jp.co.mirezo.ezsql.AbstractRecord;
import jp.co.mirezo.ezsql.Connection;
import jp.co.mirezo.ezsql.FieldType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseMySketch extends AbstractRecord {
	public static String TABLE_NAME = "my_sketch";
	public static final String KEY_UPDATED_DATE = "updated_date";
	public static final String KEY_SKETCH_ID = "sketch_id";
	public static final String KEY_CREATED_DATE = "created_date";
	public static final String KEY_MY_SKETCH_FILE_NAME = "my_sketch_file_name";
	
	public String getTableName() {
		return TABLE_NAME;
	}

	public BaseMySketch() {
		super();
	}

	public BaseMySketch(Connection db) {
		super(db);
	}
	
	// --------------- スキーマによる自動生成 ここから ---------------
	public void setUpdatedDate(Date updated_date)
	{
		set(KEY_UPDATED_DATE,updated_date);
	}
	public Date getUpdatedDate()
	{
		return getAsDate(KEY_UPDATED_DATE);
	}
	public void setSketchId(long sketch_id)
	{
		set(KEY_SKETCH_ID,sketch_id);
	}
	public long getSketchId()
	{
		return getAsLong(KEY_SKETCH_ID);
	}
	/**
	 * Declares sketch_id as the relation column behind getSketch.
	 */
	public String getRelationIdName()
	{
		return KEY_SKETCH_ID;
	}
	public Sketch getSketch()
	{
		// The cast is unchecked, so a joined entity that is not a Sketch throws
		// ClassCastException.
		return (Sketch)getJoinEntity();
	}
	public void setCreatedDate(Date created_date)
	{
		set(KEY_CREATED_DATE,created_date);
	}
	public Date getCreatedDate()
	{
		return getAsDate(KEY_CREATED_DATE);
	}
	public void setMySketchFileName(String my_sketch_file_name)
	{
		set(KEY_MY_SKETCH_FILE_NAME,my_sketch_file_name);
	}
	public String getMySketchFileName()
	{
		return getAsString(KEY_MY_SKETCH_FILE_NAME);
	}
	/**
	 * Both dates use the DATE type and are read back as java.util.Date through getAsDate.
	 */
	public void setup(LinkedHashMap<String, FieldType> columns) {
		columns.put(KEY_UPDATED_DATE, FieldType.DATE);
		columns.put(KEY_SKETCH_ID, FieldType.LONG);
		columns.put(KEY_CREATED_DATE, FieldType.DATE);
		columns.put(KEY_MY_SKETCH_FILE_NAME, FieldType.TEXT);
	}
	public void onCreate(Context context, SQLiteDatabase db) {
		// Fixed at -1, so the data always comes from the asset.
		int resourceId = -1;
		InputStream is;
		if (resourceId > 0) {
			is = context.getResources().openRawResource(resourceId);
		} else {
			try {
				is = context.getAssets().open("ezsql/data/my_sketch.json");
			} catch (Exception e) {
				// With no asset, no rows are seeded and no error is raised.
				return;
			}
		}
		JSONArray jsonArray = null;
		Scanner scanner = new Scanner(is, "UTF-8");
		try {
			// The \\A delimiter returns the whole asset as one UTF-8 token.
			jsonArray = new JSONArray(
					scanner.useDelimiter("\\A")
							.next());
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Closing the scanner also closes the asset stream.
			scanner.close();
		}

		// Both date strings in the asset must match this shared formatter's pattern; text it
		// cannot parse throws ParseException and the entry is skipped.
		SimpleDateFormat dt = Connection.getInstance().getDateTimeFormatter();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = null;
			try {
				jsonObj = jsonArray.getJSONObject(i);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A new record per element means a skipped entry leaves nothing behind for the next
			// one.
			BaseMySketch instance = new BaseMySketch();
			instance.setDBH(db);
			// updated_date is parsed first, so a bad or missing value skips the entry rather than
			// saving it with all four fields unset.
			try {
				instance.setUpdatedDate(dt.parse(jsonObj.getString(KEY_UPDATED_DATE)));
				instance.setSketchId(jsonObj.getLong(KEY_SKETCH_ID));
				// A bad created_date also skips the entry, even though the fields before it were
				// already set on the instance.
				instance.setCreatedDate(dt.parse(jsonObj.getString(KEY_CREATED_DATE)));
				instance.setMySketchFileName(jsonObj.getString(KEY_MY_SKETCH_FILE_NAME));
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
