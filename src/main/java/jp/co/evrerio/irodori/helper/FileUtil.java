/*
 * Image helpers for file-name checks, decode downsampling, rounded-corner masking and cache
 * output. writeToCacheFile saves a Bitmap as JPEG in the cache folder luban_disk_cache and, when
 * resize is set, starts asynchronous Luban compression. The compressed file's absolute path then
 * reaches CompressListener and is kept in the static cacheFileURL. The method returns before
 * compression ends, so results come only through the listener.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import me.shaohui.advancedluban.Luban;
import me.shaohui.advancedluban.OnCompressListener;

public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    private static final int EOF = -1;
    /**
     * Absolute path of the latest file Luban reported in onSuccess; static, so one value is shared
     * by every caller and overwritten by each success.
     */
    private static String cacheFileURL;

    /**
     * onCompress gets the compressed file's absolute path and onCompressFailed runs from Luban's
     * onError; neither is called for a null bitmap or when resize is false.
     */
    public interface CompressListener {
        void onCompress(String imagePath);
        void onCompressFailed();
    }

    /**
     * Returns the text after the last dot, case kept: "a.tar.gz" gives "gz", a name without a dot
     * gives the whole name, and "photo." gives "photo" because split drops trailing empty strings.
     */
    public static String getFileExtension(String filename) {
        String[] filenameArray = filename.split("\\.");
        String extension = filenameArray[filenameArray.length-1];
        Log.d(TAG, "get extension: " + extension);
        return extension;
    }

    /**
     * Matches only "png" and "PNG", so a mixed-case "Png" counts as not PNG.
     */
    public static boolean isPNG(File file) {
        String extension = getFileExtension(file.getName());
        return extension.equals("png") || extension.equals("PNG");
    }

    public static boolean isPNG(String filename) {
        String extension = getFileExtension(filename);
        return extension.equals("png") || extension.equals("PNG");
    }

    /**
     * Appends ".png" whenever the extension test fails, without replacing an existing extension:
     * "photo" becomes "photo.png" and "photo.jpg" becomes "photo.jpg.png".
     */
    public static String addPNGFormat(String fileName) {
        Log.d(TAG, "check file name: " + fileName);
        if (!isPNG(fileName)) {
            Log.d(TAG, "check file name after: " + (fileName+".png"));
            return fileName+".png";
        } else {
            Log.d(TAG, "check file name after: " + (fileName));
            return fileName;
        }
    }

    /**
     * Reads outWidth and outHeight, so options must come from a bounds-only decode. Doubles while
     * half of each side divided by the factor still meets the request: 4000x3000 with 1000x750
     * requested goes 1 to 2 to 4, stops as 2000/4 < 1000, and returns 4, decoding at 1000x750.
     * Returns 1 when neither side exceeds the request.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Draws an anti-aliased rounded rectangle with radius round as a mask on a transparent
     * ARGB_8888 bitmap of the same size, then draws source with SRC_IN so only pixels under the
     * mask remain and the corners stay transparent.
     */
    public static Bitmap getRoundedCornerImage(Bitmap source, float round) {
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, round, round, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        // The input bitmap is recycled here, so callers must not use it after this call and must
        // keep the returned bitmap instead.
        source.recycle();

        return outputBitmap;
    }

    /**
     * Uses the fixed name cache_thumb.jpeg with resizing on, so each call overwrites the previous
     * thumbnail before Luban runs.
     */
    public static void getPathOfResizedImage(final Context context, final Bitmap image, final CompressListener listener) throws IOException {
        writeToCacheFile(context, image, true, "cache_thumb.jpeg", listener);
    }

    /**
     * A null image is only logged. Otherwise the JPEG is written synchronously and any IOException
     * from opening or writing it propagates; with resize false the file stays as written and no
     * listener method is called.
     */
    public static void writeToCacheFile(final Context context, final Bitmap image, boolean resize, String fileName, final CompressListener listener) throws IOException {
        if (image == null) {
            Log.d(TAG, "Because of the null bitmap, could not resized the selected profile picture.");
        } else {
            File cacheFilePath = new File(context.getCacheDir() + File.separator, "luban_disk_cache");
            if (!cacheFilePath.exists()) {
                cacheFilePath.mkdir();
            }

            File file = new File(cacheFilePath + File.separator, fileName);
            FileOutputStream os = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, FileIO.QUALITY, os);
            os.flush();
            os.close();

            Log.d(TAG, "--------------------------- \n original image size: " + getReadableFileSize(file.length()) + ", size(" + image.getWidth() + "," + image.getHeight() + ")" + "\n---------------------------");
            if (resize) {
                Luban.compress(context, file)
                        .setMaxSize(500)                // limit the final image size（unit：Kb）
                        .putGear(Luban.CUSTOM_GEAR)      // use CUSTOM GEAR compression mode
                        .launch(new OnCompressListener() {
                            @Override
                            public void onStart() {
                                Log.d(TAG, "Luban on start.");
                            }

                            @Override
                            public void onSuccess(File file) {
                                cacheFileURL = file.getAbsolutePath();
                                Log.d(TAG, "--------------------------- \n luban file image size: " + getReadableFileSize(file.length()) + "\n---------------------------");
                                if (listener != null) {
                                    listener.onCompress(file.getAbsolutePath());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.d(TAG, "Luban onError");
                                if (listener != null) {
                                    listener.onCompressFailed();
                                }
                            }
                        });
            }
        }
    }

    public static boolean deleteTempProfileFile(String path) {
        File file = new File(path);
        if (file != null) {
            if (file.exists()) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Picks the 1024-based unit from log10(size)/log10(1024), truncated: 1536 bytes gives 1.058,
     * unit index 1, and 1536/1024 formats as "1.5 KB". Zero or negative sizes give "0".
     */
    private static String getReadableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
