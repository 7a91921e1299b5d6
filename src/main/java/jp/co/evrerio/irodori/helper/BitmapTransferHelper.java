package jp.co.evrerio.irodori.helper;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Process-wide singleton that carries a list of sketch bitmaps between callers without serializing
 * them.
 */
public class BitmapTransferHelper {
    private static BitmapTransferHelper instance;
    private List<Bitmap> sketchBitmaps;
    private int sync = 0;

   /**
     * get singleton instance that will hold the sketch bitmaps.
     * @return instance of this class.
     */
    public static synchronized BitmapTransferHelper get() {
        if (instance == null) {
            instance = new BitmapTransferHelper();
        }
        return instance;
    }


    /**
     * Set bitmap on field sketchBitmaps.
     * @param bitmaps the sketch bitmaps to hold
     * @return a synchronize value for callee to get the bitmap
     */
    public int setBitmap(List<Bitmap> bitmaps) {
        this.sketchBitmaps = bitmaps;
        // Each call invalidates earlier tokens, so only the caller holding the latest one gets the
        // list.
        return ++sync;
    }

    /**
     * Get the sketchBitmaps only to the caller that has requestCode matching with the internal sync
     * @param requestCode the code used during setBitmap
     * @return bitmap to be used. null if the request did not match
     */
    public List<Bitmap> getSketchBitmaps(int requestCode) {
        if (requestCode == sync) {
            return sketchBitmaps;
        } else {
            return null;
        }
    }
}
