/*
 * Keeps the record classes of a schema, creates one instance of each through its no-argument
 * constructor, and turns their column maps into CREATE TABLE and ALTER TABLE ADD COLUMN
 * statements. ConnectionHelper drives these methods, which walk the cached instances in
 * registration order. The lifecycle methods pass the database and the stored Context to each
 * record's hooks. Table and column statements catch and print failures per record, while an
 * exception from a hook propagates and stops the loop.
 */
package jp.co.mirezo.ezsql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.mirezo.ezsql.utils.EZSQLog;

public class SchemaBuilder implements ISchemaBuilder {
    public ArrayList<Class<?>> classes;

    public ArrayList<IRecord> records;

    public Context context;

    public String getTableName() { return null; }

    public SchemaBuilder(Context context) {
        classes = new ArrayList<Class<?>>();
        records = new ArrayList<IRecord>();
        this.context = context;
    }

    /**
     * Only adds the class; if instances were already built, it is not instantiated until
     * setRecords clears the cache.
     */
    public void addRecord(Class<?> cl) {
        classes.add(cl);
    }

    public void setRecords(Class<?>[] cl) {
        // Both lists are cleared, so the next getRecordsInstances call builds instances for the
        // new classes only.
        classes.clear();
        records.clear();
        for (int i=0; i<cl.length; i++) {
            addRecord(cl[i]);
        }
    }

    public ArrayList<IRecord> getRecordsInstances() {
        // Instances are built lazily and cached; if none could be created, the list stays empty
        // and every call tries again.
        if (records.size()>0) {
            return records;
        }
        IRecord rec;
        Class<?> cl;
        for (int i = 0; i<classes.size(); i++) {
            cl = classes.get(i);
            try {
                // A class without an accessible no-argument constructor, or one that is not an
                // IRecord, throws here; the error is printed, the class is skipped and it gets no
                // table.
                rec = (IRecord) cl.newInstance();
                if (rec != null)
                    records.add(rec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return records;
    }

    public void buildTableQueries(SQLiteDatabase db) {
        ArrayList<IRecord> records = getRecordsInstances();

        IRecord record;
        for (int i=0; i<records.size(); i++) {
            record = records.get(i);
            try {
                // Each table is created on its own, so one failing statement does not stop the
                // other tables.
                db.execSQL(buildTableQuery(record));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks for each record which of its mapped fields are missing in the database
     * and adds them with an 'alter table' query statement.
     */
    public void buildAlterTableColumnsQueries(SQLiteDatabase db) {
        ArrayList<IRecord> records = getRecordsInstances();

        IRecord record;
        for (int i=0; i<records.size(); i++) {
            record = records.get(i);
            try {
                buildAlterTableColumnsQuery(db, record);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onCreate(SQLiteDatabase db) {
        ArrayList<IRecord> records = getRecordsInstances();

        IRecord record;
        for (int i=0; i<records.size(); i++) {
            record = records.get(i);
            // Hooks run in registration order with the Context given to the constructor; an
            // exception here ends the loop and reaches onCreate in ConnectionHelper.
            record.onCreate(context, db);
        }
    }

    private LinkedHashMap<String, FieldType> getNewlyMappedColumns(SQLiteDatabase db, IRecord record) {
        // All columns of the table are queried only to read the column names from the cursor; no
        // rows are read.
        Cursor resultsQuery = db.query(record.getTableName(), null, null, null,
                null, null, null);

        // The mapped columns minus those already present are the new ones: map keys id, name and
        // age against a table with id and name leave just age.
        LinkedHashMap<String, FieldType> newColumnMaps = record.getColumnsMap();

        String currentColumnName;
        for (int i=0; i<resultsQuery.getColumnCount(); i++) {
            currentColumnName = resultsQuery.getColumnName(i);
            if (newColumnMaps.containsKey(currentColumnName)) {
                newColumnMaps.remove(currentColumnName);
            }
        }
        resultsQuery.close();

        return newColumnMaps;
    }

    public void buildAlterTableColumnsQuery(SQLiteDatabase db, IRecord instance) {
        LinkedHashMap<String, FieldType> columns = getNewlyMappedColumns(db, instance);
        Map.Entry<String, FieldType> pairs;
        String alter = "";
        for (Iterator<Map.Entry<String, FieldType>> it = columns.entrySet().iterator(); it.hasNext();) {
            // One statement is built per missing column, such as ALTER TABLE units ADD COLUMN
            // unit_max LONG;, since SQLite's ADD COLUMN takes a single column. If one fails, the
            // rest for this record are skipped by the caller's catch.
            alter = "ALTER TABLE "+instance.getTableName()+" ADD COLUMN ";
            pairs = it.next();
            alter += pairs.getKey()+" "+pairs.getValue()+";";

            db.execSQL(alter);

            EZSQLog.q("AUTOGENERATED ALTER QUERY: "+alter);
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ArrayList<IRecord> records = getRecordsInstances();

        IRecord record;
        for (int i=0; i<records.size(); i++) {
            record = records.get(i);
            // As in onCreate, an exception from a hook is not caught and stops the remaining
            // records.
            record.onUpgrade(context, db, oldVersion, newVersion);
        }
    }

    public void onPostUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ArrayList<IRecord> records = getRecordsInstances();

        IRecord record;
        for (int i=0; i<records.size(); i++) {
            record = records.get(i);
            record.onPostUpgrade(context, db, oldVersion, newVersion);
        }
    }

    public String buildTableQuery(IRecord instance) {
        // getColumnsMap is called afresh, and the loop removes each entry as it goes, so the map
        // is empty afterwards. For example, id AUTO_INCREMENT and name TEXT give CREATE TABLE IF
        // NOT EXISTS t (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT);.
        LinkedHashMap<String, FieldType> columns = instance.getColumnsMap();
        String create = "CREATE TABLE IF NOT EXISTS "+instance.getTableName()+" (";

        Map.Entry<String, FieldType> pairs;
        for (Iterator<Map.Entry<String, FieldType>> it = columns.entrySet().iterator(); it.hasNext();) {
            pairs = it.next();
            create += pairs.getKey()+" "+pairs.getValue();
            it.remove();
            // A comma goes only between entries, never after the last one; an empty map yields an
            // empty column list, which SQLite rejects and buildTableQueries prints.
            if (it.hasNext()) {
                create += ",";
            }
        }
        create += ");";

        EZSQLog.q(create);
        return create;
    }
}
