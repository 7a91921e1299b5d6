/*
 * Category rows in the local database, with an upgrade step that adds newly mapped columns, a
 * listing that puts the MyWorksId category ahead of the FavoriteId one, and updateAll, which
 * merges categories and their sketches parsed from JSON into the tables. updateAll upserts each
 * category by category_id and each sketch by sketch_id, links sketches through the category's row
 * id, copies each sketch's lock flag into AppPreference, and returns the sketches that were new or
 * whose file is absent. Display helpers pick a localized name and a color string with a white
 * fallback.
 */
package jp.co.evrerio.irodori.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.gen.BaseCategory;
import jp.co.evrerio.irodori.network.JsonCategory;
import jp.co.evrerio.irodori.network.JsonSketch;
import jp.co.mirezo.ezsql.Connection;
import jp.co.mirezo.ezsql.FieldType;
import jp.co.mirezo.ezsql.IRecord;
import jp.co.mirezo.ezsql.utils.EZSQLog;

public class Category extends BaseCategory {

    /**
     * Category ids are compared as strings; the negative values are the rows onUpgrade looks for
     * with category_id < 0.
     */
    public static final String FavoriteId = "-1";
    public static final String MyWorksId = "-2";

    public Category() {
    }

    public Category(Connection db) {
        super(db);
    }

    @Override
    public void onCreate(Context context, SQLiteDatabase db) {
        super.onCreate(context, db);
    }


    /**
     * Adds the columns that are missing from the table and recreates the
     * default categories when none with a negative id exist.
     *
     * @param context
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Does nothing when upgrading to version 1; the ALTER step runs first so every mapped
        // column exists before onCreate can insert rows.
        if (newVersion > 1) {
            buildAlterTableColumnsQuery(db, this);
            if (DatabaseUtils.queryNumEntries(db, this.getTableName(), "category_id < 0") == 0) {
                onCreate(context, db);
            }
        }
    }

    public ArrayList<Category> getCategory(String asc) {
        ArrayList<Category> categoryItem;
        // asc is placed verbatim after the column name, so callers pass a sort direction.
        String orderClause = String.format("%s %s", KEY_CATEGORY_ID, asc);
        categoryItem = setOrderBy(orderClause).fetchAll();
        int myWorksIndex = 0;
        int favoriteIndex = 0;
        for (int i = 0; i < categoryItem.size(); i++) {
            Category item = categoryItem.get(i);
            if (MyWorksId.equals(item.getCategoryId())) {
                myWorksIndex = i;
            } else if (FavoriteId.equals(item.getCategoryId())) {
                favoriteIndex = i;
            }
        }
        // Both indexes default to 0, then a swap puts the MyWorksId entry before the FavoriteId
        // entry: with Favorite at 0 and My Works at 3 they trade places and the rest stay put; if
        // Favorite is absent, My Works trades places with whatever sits at index 0.
        if (myWorksIndex > favoriteIndex) {
            Collections.swap(categoryItem, myWorksIndex, favoriteIndex);
        }

        return categoryItem;
    }

    public String getParseColor() {
        String color = "#" + this.getPreferenceColor();
        try {
            // Parsed only to validate; the int result is discarded and the prefixed string is
            // returned, e.g. stored FF8800 yields #FF8800.
            Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // A stored value that fails to parse as a color, or a missing one, falls back to white.
            color = "#FFFFFF";
        }
        return color;
    }

    /**
     * Updates the entire categories and their sketches
     *
     * @param categories list of categories from JSON api
     * @return sketches that are new or whose files are missing
     */
    public List<Sketch> updateAll(Context context, List<JsonCategory> categories) {

        ArrayList<Sketch> newSketches = new ArrayList<>();

        for (JsonCategory newCat : categories) {
            // Looks up by the category's own id, escaped as a quoted SQL string; only the first
            // match is reused, and categories missing from the input are never deleted.
            String where = String.format("%s=%s", KEY_CATEGORY_ID,
                    DatabaseUtils.sqlEscapeString(String.valueOf(newCat.getCategoryId())));
            ArrayList<Category> targets = setWhere(where).fetchAll();

            Category updateCategory;
            if (targets.size() > 0) {
                updateCategory = targets.get(0);
            } else {
                updateCategory = new Category(Connection.getInstance());
                updateCategory.setCategoryId(newCat.getCategoryId());
            }
            updateCategory.setCategoryName(newCat.getCategoryName());
            updateCategory.setCategoryEngName(newCat.getCategoryEnglishName());
            updateCategory.setThumbnailImageName(newCat.getThumbnailImageName());
            updateCategory.setPreferenceColor(newCat.getPreferenceColor());
            // Saved before the sketch loop reads updateCategory.getId() for the link, and saved
            // again after the loop once isUpdated is known.
            updateCategory.save();

            boolean isUpdateItem;
            boolean isNewSketchAvailable = false;
            // for each category, create the sketch
            for (JsonSketch newSketch : newCat.getSketches()) {
                String where2 = String.format("%s=%s", Sketch.KEY_SKETCH_ID,
                        DatabaseUtils.sqlEscapeString(String.valueOf(newSketch.getSketchId())));
                ArrayList<Sketch> targets2 = new Sketch(Connection.getInstance()).setWhere(where2).fetchAll();
                Sketch sketch;
                if (targets2.size() > 0) {
                    sketch = targets2.get(0);
                    isUpdateItem = true;
                } else {
                    isUpdateItem = false;
                    sketch = new Sketch(Connection.getInstance());
                    // Only newly inserted sketches get the favourite flag cleared; existing rows
                    // keep their favourite state.
                    sketch.setSketchId(newSketch.getSketchId());
                    // set favourite
                    sketch.setIsFavourite(false);
                }

                sketch.setSketchName(newSketch.getSketchName());
                sketch.setSketchFileName(newSketch.getSketchFileName());
                sketch.setSketchNameEng(newSketch.getSketchNameEng());
                sketch.setDifficulty(newSketch.getDifficultyWithIndent());
                // Sketches are linked by the category's row id from getId(), not by its category
                // id.
                sketch.setCategoryId(updateCategory.getId());
                sketch.setIsNew(newSketch.getIsNew());
                sketch.save();

                Log.d("irodori_locked", "sketch_name: " + newSketch.getSketchName() + "sketch_id: " + newSketch.getSketchId()
                        + "is_sketch_locked: " + newSketch.getIsLocked());
                // Lock state is kept in AppPreference keyed by the numeric sketch id;
                // Long.parseLong throws NumberFormatException if the id is not a plain integer.
                if (newSketch.getIsLocked())
                    AppPreference.lockSketch(context, Long.parseLong(sketch.getSketchId()));
                else
                    AppPreference.unLockSketch(context, Long.parseLong(sketch.getSketchId()));
                if (sketch.getIsNew()) {
                    isNewSketchAvailable = true;
                }
                File f = new File(FileIO.getInstance(context).getSketchPathInAppFolder(sketch.getSketchFileName()));

                // A new sketch is always returned; an existing one only when its file is missing
                // from the app folder.
                if (!(isUpdateItem && f.exists())) {
                    newSketches.add(sketch);
                }
            }

            // True when at least one incoming sketch of this category is flagged new; a category
            // with no sketches gets false.
            updateCategory.setIsUpdated(isNewSketchAvailable);
            updateCategory.save();
        }
        return newSketches;
    }


    /**
     * Finds the mapped columns that the table does not have yet.
     *
     * @param instance the record object
     * @return new columns names mapped to their column types
     */
    private LinkedHashMap<String, FieldType> getNewlyMappedColumns(SQLiteDatabase db, IRecord instance) {

        // A query with no projection returns every column, so the cursor's column names are the
        // table's current columns even when it has no rows.
        Cursor resultsQuery = db.query(instance.getTableName(), null, null, null, null, null, null);
        LinkedHashMap<String, FieldType> newColumnMaps = instance.getColumnsMap();
        for (int i = 0; i < resultsQuery.getColumnCount(); i++) {
            String currentColumnName = resultsQuery.getColumnName(i);
            // Names match exactly; each column the table already has is removed, leaving only the
            // mapped columns that must be added.
            if (newColumnMaps.containsKey(currentColumnName)) {
                newColumnMaps.remove(currentColumnName);
            }
        }
        resultsQuery.close();
        return newColumnMaps;
    }

    /**
     * Takes the new mapped columns and queries the instance's tablename to add
     * these columns and their appropriate types (ALTER TABLE <table name> ADD COLUMN <column> <type>)
     *
     * @param instance the record object
     */
    private void buildAlterTableColumnsQuery(SQLiteDatabase db, IRecord instance) {
        LinkedHashMap<String, FieldType> columns = getNewlyMappedColumns(db, instance);
        Iterator it = columns.entrySet().iterator();

        while (it.hasNext()) {
            // One ALTER per missing column, in map order; the FieldType's string form becomes the
            // SQL type, e.g. column x whose type prints as TEXT gives ALTER TABLE <table> ADD
            // COLUMN x TEXT;.
            String alter = "ALTER TABLE " + instance.getTableName() + " ADD COLUMN ";
            Map.Entry pairs = (Map.Entry) it.next();
            alter += pairs.getKey() + " " + pairs.getValue() + ";";
            db.execSQL(alter);
            EZSQLog.q("AUTOGENERATED ALTER QUERY: " + alter);
        }
    }

    public String getLocalizedName() {
        // The English name is returned only when isThisGooglePlayFlavor is true and the default
        // language is not Japanese; every other case uses the category name.
        boolean isGooglePlay = Constants.isThisGooglePlayFlavor();
        if (isGooglePlay) {
            boolean isJapanese = Constants.isDefaultLanguageJapanese();
            if (isJapanese)
                return getCategoryName();
            else
                return getCategoryEngName();
        } else
            return getCategoryName();
    }

}
