package jp.co.evrerio.irodori.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.gen.BaseMySketch;
import jp.co.mirezo.ezsql.Connection;

/**
 * A user's colored work, linked to a Sketch by sketch_id and stored as files named by
 * my_sketch_file_name.
 */
public class MySketch extends BaseMySketch {

    public MySketch() {
    }

    public MySketch(Connection db) {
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
     * @param context The context
     * @param db The writable sqlite database to migrate to this platform
     * @param oldVersion The previous version that was installed on the user's device
     * @param newVersion The current version that was requested by the developer
     */
    @Override
    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // region Sketch processing

    public ArrayList<MySketch> getMySketches(String asc) {

        String orderClause = String.format("%s %s", KEY_UPDATED_DATE, asc);
        ArrayList<MySketch> mySketches = this.setOrderBy(orderClause).fetchAll();
        for (MySketch my:mySketches                  ) {
            Sketch sketch = new Sketch(Connection.getInstance());
            // Each result also has its related Sketch fetched through with(...).
            my.with(sketch).fetch();
        }
        return mySketches;

    }

    public String getSketchPath(Context mContext){
        String path =  FileIO.getInstance(mContext).getMYSketchPathInAppFolder(this.getMySketchFileName());
        File file = new File(path);
        if (!file.exists())
            path = null;
        return path;
    }

    public boolean saveSketchFile(Context context, long sketchId, String sourceFileName, Date date, boolean isUpdate) {
        // The name is built from the source name and date, but it is used only for a new record.
        String fileName = FileIO.getInstance(context).getFileName(sourceFileName, date);
        // An update changes only sketch_id and updated_date. created_date and the file name stay,
        // so existing files keep their name.
        if (isUpdate){
            this.setSketchId(sketchId);
            this.setUpdatedDate(date);
        }else{
            this.setSketchId(sketchId);
            this.setCreatedDate(date);
            this.setUpdatedDate(date);
            this.setMySketchFileName(fileName);
        }
        return this.save();
    }

    public boolean saveMySketchFiles(Context context, Bitmap bitmapColor, Bitmap bitmapStroke) {
        String fileName = this.getMySketchFileName();
        // Writes nothing and returns false when no file name is set, which happens before
        // saveSketchFile has been called for a new record.
        if(fileName == null || fileName.equals(""))return false;
        FileIO io = FileIO.getInstance(context);
        return io.saveMySketchFile(fileName, bitmapColor, bitmapStroke);
    }

    public MySketchFileSet getFileSet(){
        return new MySketchFileSet(this.getMySketchFileName());
    }

    public MySketch getLatestMySketch(){
        // The count check avoids get(0) on an empty list. The result is the most recently updated
        // record.
        return (this.count() == 0) ? null : this.getMySketches(ORDER_DESC).get(0);
    }

    // endregion
}
