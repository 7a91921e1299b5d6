package jp.co.evrerio.irodori.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.evrerio.irodori.BaseApplication;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.gen.BaseSketch;
import jp.co.mirezo.ezsql.Connection;

/**
 * Preset sketch synced from the JSON API and grouped by category_id.
 */
public class Sketch extends BaseSketch {
    /**
     * is_favourite is stored as an integer, with 1 meaning favourite.
     */
    private static int IS_FAVOURITE = 1;

    public Sketch() {
    }

    public Sketch(Connection db) {
        super(db);
    }

    /**
     * @param context The context
     * @param db The writable sqlite database to migrate to this platform
     */
    @Override
    public void onCreate(Context context, SQLiteDatabase db) {
        super.onCreate(context, db);
    }


    /**
     * Flags the application that the database was upgraded.
     *
     * @param context    The context
     * @param db         The writable sqlite database to migrate to this platform
     * @param oldVersion The previous version that was installed on the user's device
     * @param newVersion The current version that was requested by the developer
     */
    @Override
    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > 1){
            // The flag is set only when the context is the application. Any other context gets no
            // signal.
            if (context instanceof BaseApplication){
                ((BaseApplication) context).onUpdateDBVersion2 = true;
            }
        }


    }

    public ArrayList<Sketch> getAllSketchInCategory(long categoryId) {
        String where = String.format("%s = %d", KEY_CATEGORY_ID, categoryId);
        // New sketches come first, then by ascending difficulty.
        String orderClause = String.format("%s %s, %s %s",
                KEY_IS_NEW, ORDER_DESC,
                KEY_DIFFICULTY, ORDER_ASC);
        return this.setWhere(where).setOrderBy(orderClause).fetchAll();
    }

    public ArrayList<Sketch> getFavouriteSketch(String asc) {
        // Oldest favourite first with "ASC", newest first with "DESC".
        String whereStatement = String.format("%s = %d", KEY_IS_FAVOURITE, IS_FAVOURITE);
        String orderClause = String.format("%s %s", KEY_FAVOURITE_UPDATE_DATE, asc);
        ArrayList<Sketch> favouriteSketches = this.setWhere(whereStatement).setOrderBy(orderClause).fetchAll();
        return favouriteSketches;
    }

    public boolean isFavouriteSketchAvailable() {
        boolean result = false;
        String whereClause = String.format("%s = %d", KEY_IS_FAVOURITE, IS_FAVOURITE);
        int countImage = this.count(whereClause);
        if (countImage > 0) {
            result = true;
        }
        return result;
    }

    /**
     * True only if at least one row exists and at least one original sketch file is found. It
     * loads every row just to count them.
     */
    public static boolean areExistFiles(Context context) {
        // Record in the database
        Sketch sketch = new Sketch(Connection.getInstance());
        ArrayList<Sketch> sketches = sketch.fetchAll();

        // files in the app folder
        int fileCount = FileIO.getInstance(context).countOriginalSketches();

        return sketches.size() > 0 && fileCount > 0;
    }

    public Sketch getLatestFavouriteSketch() {
        ArrayList<Sketch> favourites = this.getFavouriteSketch(ORDER_DESC);
        // Returns null when there are no favourites, otherwise the one with the latest
        // favourite_update_date.
        return (favourites.size() == 0) ? null : favourites.get(0);
    }

    public String getLocalizedTitle() {
        // Only the Google Play flavor can return the English name. It does so when
        // isDefaultLanguageJapanese() is false.
        boolean isGooglePlay = Constants.isThisGooglePlayFlavor();
        if (isGooglePlay) {
            boolean isJapanese = Constants.isDefaultLanguageJapanese();
            if (isJapanese)
                return getSketchName();
            else
                return getSketchNameEng();

        } else
            return getSketchName();
    }

    /**
     * Convert Integer to an enum
     *
     * @return the enumed difficulty
     */
    public SketchDifficulty convertDifficulty() {
        // Values above the last level's id clamp to the last constant, and values below 0 clamp to
        // the first. In-range values index values() directly, so constants must be declared in
        // order with level ids 0, 1, 2, and so on.
        int maxDifficulty = SketchDifficulty.values()[SketchDifficulty.values().length - 1].getDifficultyLevelId();
        return (maxDifficulty < this.getDifficulty())
                ? SketchDifficulty.values()[SketchDifficulty.values().length - 1]
                : (this.getDifficulty() < 0)
                ? SketchDifficulty.values()[0]
                : SketchDifficulty.values()[this.getDifficulty()];
    }
}
