/*
 * Contract for a table-backed record: an id, a table name, string field access, the column map
 * behind its table statements, and create and upgrade hooks that receive a Context.
 */
package jp.co.mirezo.ezsql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

public interface IRecord extends ICRUD {
    public boolean hasId();
    public int count();

    long getId();

    void setId(long id);

    String getTableName();

    String getRelationIdName();

    void set(String key, String value);

    String get(String key);

    void setDBH(SQLiteDatabase db);

    /**
     * SchemaBuilder removes entries from the returned map, so each call needs to return a map that
     * may be changed.
     */
    LinkedHashMap<String, FieldType> getColumnsMap();

    public void onCreate(Context context, SQLiteDatabase db);
    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion);
    public void onPostUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion);

}
