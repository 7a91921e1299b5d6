/*
 * Keeps a bound service that saves the sketch being drawn. save() writes the colour layer and the
 * stroke bitmap under one fixed temporary file name through FileIO, then stores a JSON record of
 * the sketch in preferences. The static helpers read, write and clear that record, so callers can
 * use them without binding. Clients bind and reach the instance through AutoSaveBinder, and the
 * record and the colour bitmap are kept between calls to save().
 */
package jp.co.evrerio.irodori.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.CacheSketch;

public class AutoSaveService extends Service {
    /**
     * A single binder is returned for every bind, so all bound clients share this one service
     * instance and its cached state.
     */
    private final IBinder binder = new AutoSaveBinder();
    /**
     * Allocated on the first save at the stroke bitmap's size, then reused by later saves instead
     * of being reallocated.
     */
    private Bitmap colorBitmap;

    public static final String ParamCacheSketch = "cache_sketch";
    /**
     * Each save overwrites the same file name, and clearCacheSketch removes it.
     */
    public static final String TmpFileName = "tmp";

    private CacheSketch cacheSketch;

    /**
     * colorPixels is read row by row with a stride equal to the stroke bitmap's width, so it needs
     * width times height entries; a 100x50 stroke bitmap needs 5000 ints.
     */
    public void save(long entityId, boolean isMySketch, int[] colorPixels, Bitmap strokeBitmap) {
        if (cacheSketch == null) {
            cacheSketch = new CacheSketch(entityId, isMySketch);
        } else {
            cacheSketch.setEntityId(entityId);
            cacheSketch.setMySketch(isMySketch);
        }
        cacheSketch.setFileName(TmpFileName);

        int w = strokeBitmap.getWidth();
        int h = strokeBitmap.getHeight();
        if (colorBitmap == null) {
            colorBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        colorBitmap.setPixels(colorPixels, 0, w, 0, 0, w, h);


        FileIO.getInstance(getApplicationContext()).saveMySketchFile(TmpFileName, colorBitmap, strokeBitmap);

        // The JSON record is written only after the image files, because FileIO.saveMySketchFile
        // runs first.
        writeCacheSketch(getApplicationContext(), cacheSketch);
    }

    public static CacheSketch readCacheSketch(Context context) {
        String cache = AppPreference.getStringPref(context, ParamCacheSketch);
        // An empty stored string means no record, so this returns null, including right after
        // clearCacheSketch; any other value is parsed into a CacheSketch with Gson.
        return cache.equals("") ? null : new Gson().fromJson(cache, CacheSketch.class);
    }

    public static String readCacheSketchRaw(Context context) {
        return AppPreference.getStringPref(context, ParamCacheSketch);
    }

    public static void writeCacheSketch(Context context, CacheSketch cs) {
        String cache = new Gson().toJson(cs);
        AppPreference.setStringPref(context, ParamCacheSketch, cache);
    }

    /**
     * Storing an empty string makes readCacheSketch return null; the temporary image file is
     * removed as well.
     */
    public static void clearCacheSketch(Context context){
        AppPreference.setStringPref(context, ParamCacheSketch, "");
        FileIO.getInstance(context).removeMySketchFile(TmpFileName);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class AutoSaveBinder extends Binder {
        public AutoSaveService getService() {
            return AutoSaveService.this;
        }
    }

}
