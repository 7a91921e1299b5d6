/*
 * Opens the app's SQLite database and hands schema work to an ISchemaBuilder. On first creation it
 * creates every table and calls the records' onCreate hooks. On a version bump it does five steps
 * in order: it creates new tables, runs the per-version SQL migration assets, calls the records'
 * upgrade hooks, adds missing columns and then calls the post-upgrade hooks. setSchemaBuilder must
 * be called before the database is first opened, since both callbacks use the builder without a
 * null check.
 */
package jp.co.mirezo.ezsql;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import jp.co.mirezo.ezsql.utils.EZSQLog;

public class ConnectionHelper extends SQLiteOpenHelper {
    private ISchemaBuilder schemaBuilder;
    private Context context;

    public ConnectionHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    public ConnectionHelper(Context context, String databaseName, int version) {
        // The cursor factory logs each query object through EZSQLog and then builds an ordinary
        // SQLiteCursor, so every read through this helper is traced.
        super(context, databaseName, new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db,
                                    SQLiteCursorDriver masterQuery, String editTable,
                                    SQLiteQuery query) {
                EZSQLog.q(query+"");
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, version);
        this.context = context;
    }

    public void setSchemaBuilder(ISchemaBuilder sb) {
        this.schemaBuilder = sb;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        EZSQLog.i("1. Creating DB and all its tables");
        schemaBuilder.buildTableQueries(db);
        EZSQLog.i("2. Calling each model onCreate method");
        schemaBuilder.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        EZSQLog.i("Upgrading DB from "+oldVersion+" to "+newVersion);
        EZSQLog.i("1. Creating new tables (if any)");
        // Tables are created first, so migration scripts and hooks for a version can use tables
        // added in it. Column additions come after the hooks, which therefore still see the old
        // columns.
        schemaBuilder.buildTableQueries(db);
        EZSQLog.i("2. Executing each migration files (if any)");
        executeUpgrade(db, oldVersion, newVersion);
        EZSQLog.i("3. Calling each model onUpgrade method");
        schemaBuilder.onUpgrade(db, oldVersion, newVersion);
        EZSQLog.i("4. Adding new columns to tables (if any)");
        schemaBuilder.buildAlterTableColumnsQueries(db);
        EZSQLog.i("5. Calling each model onPostUpgrade method");
        schemaBuilder.onPostUpgrade(db, oldVersion, newVersion);
    }

    private void executeUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AssetManager am = context.getAssets();

        // Runs one migration file per version step, from the one after oldVersion up to newVersion
        // inclusive; going from 2 to 4 reads ezsql/migration/3.sql and then 4.sql.
        for (int i=oldVersion+1; i<=newVersion; i++) {
            InputStream is;
            try {
                is = am.open("ezsql/migration/"+i+".sql");
                // The \A delimiter makes next() return the whole stream as one string, which is
                // then split at each semicolon into statements; an empty file gives no statements.
                Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
                String[] alters = scanner.hasNext() ? scanner.next().split(";") : new String[0];
                for (int j=0; j<alters.length; j++) {
                    Log.i(Consts.TAG, "v"+i+": "+alters[j]);
                    // A failing statement is skipped without any report and the rest of the file
                    // still runs.
                    try {
                        db.execSQL(alters[j]);
                    }
                    catch(Exception e) {}
                }
                is.close();
            } catch (FileNotFoundException e) {
                // A missing asset means that version has no migration; the later versions are
                // still tried.
                EZSQLog.i("Table upgrade: looks like there was nothing to alter for v"+i);
            } catch (IOException e) {
                EZSQLog.e("Table upgrade: something went wrong for v"+i);
                e.printStackTrace();
            }
        }
    }
}
