/*
 * Schema operations that ConnectionHelper calls: register record classes, create tables and add
 * missing columns for their instances, and forward create and upgrade callbacks to each record.
 */
package jp.co.mirezo.ezsql;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public interface ISchemaBuilder {
    public void setRecords(Class<?>[] cl);
    public ArrayList<IRecord> getRecordsInstances();
    public void buildTableQueries(SQLiteDatabase db);
    public void buildAlterTableColumnsQueries(SQLiteDatabase db);
    public void onCreate(SQLiteDatabase db);
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    public void onPostUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    public String buildTableQuery(IRecord instance);
}
