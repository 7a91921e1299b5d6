/*
 * Reads and writes sketch images under the app's internal files directory through one shared
 * instance, which keeps the most recent Context. getSketchFolder creates the "sketch" folder on
 * demand. Line images live in its "all_images" subfolder, while saved colour and stroke layers,
 * named through MySketchFileSet, sit directly in "sketch". The loaders first decode only the
 * bounds, pick a sample size with FileUtil.calculateInSampleSize, and then decode the pixels.
 * getInstance must run before any instance method because it sets the context; destroy drops the
 * shared instance.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.MySketchFileSet;

/**
 * ファイルIOユーティリティクラス ImageLoader他、読み込み関連クラスは使用しない あくまで絵下図レベルのイメージをメモリ読み込みする際に使用
 */
public class FileIO {

    // 画像の保存形式

    public static final String PNG_FORMAT_1 = ".png";
    public static final String PNG_FORMAT_1_WITHOUT_DOT = "png";
    public static final String PNG_FORMAT_2_WITHOUT_DOT = "png";
    public static final String SLASH = "/";
    public static final String PrefixSaveFile = "irodori";
    public static final String FileFormatSavingDate = "yyyyMMdd-HHmmss";

    public static final String OriginalSketchDirectoryName = "all_images";
    public static final String SKETCH_FOLDER = "sketch";
    /**
     * Created eagerly. Each getInstance call overwrites the context, so every holder of the
     * instance uses the last caller's Context.
     */
    private static FileIO fileIO = new FileIO();

    // 画像保存の圧縮率(Quality=0-100)
    public static int QUALITY = 100;

    public static FileIO getInstance(Context context) {
        fileIO.context = context;
        return fileIO;
    }

    public static void destroy() {
        fileIO = null;
    }

    private Context context;

    /**
     * コンストラクタ
     */
    private FileIO() {

    }

    /**
     * ここのフォルダーはdefaultで内部ストレージ
     */
    public String getSketchFolder() {
        // mkdir creates only the last level, which is enough because getFilesDir already exists.
        // Its result is not checked.
        String sketchFolderPath = context.getFilesDir().getAbsolutePath() + "/" + SKETCH_FOLDER;
        File folder = new File(sketchFolderPath);
        if (!folder.exists()) {
            // フォルダが作成されていない場合（初回起動時は作成されていない）は作成する
            folder.mkdir();
        }
        return sketchFolderPath;
    }

    public int countOriginalSketches() {
        // Counts every entry in all_images, whether file or folder, so 12 images give 12. A
        // missing folder gives 0.
        File originalSketchFolder = new File(getSketchFolder() + SLASH + OriginalSketchDirectoryName);
        int count = 0;
        if (!originalSketchFolder.exists()) {
            return count;
        }

        File[] sketches = originalSketchFolder.listFiles();
        for (File file : sketches) {
            count++;
        }
        return count;
    }


    public String getSketchPathInAppFolder(String filePath) {
        // Line images sit one level deeper, in sketch/all_images. The colour and stroke layers
        // handled by the next method sit directly in sketch.
        return getSketchFolder() + SLASH + OriginalSketchDirectoryName + SLASH + FileUtil.addPNGFormat(filePath);
    }

    public String getMYSketchPathInAppFolder(String filePath) {
        return getSketchFolder() + SLASH + FileUtil.addPNGFormat(filePath);
    }


    public Bitmap loadBitmapFromSketchName(String sketchImageName, int requiredWidth, int requiredHeight) {
        String path = getSketchPathInAppFolder(sketchImageName);


        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, so the sample size can be worked out without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = FileUtil.calculateInSampleSize(options, requiredWidth, requiredHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    public Bitmap loadThumbnailMySketch(
            MySketch mySketch,
            int requiredWidth,
            int requiredHeight)
    {
        // All three layers share one options object. Each is therefore downsampled by the factor
        // computed from the colour file's size, which keeps the layers aligned when they are drawn
        // at 0,0.
        MySketchFileSet fileset = mySketch.getFileSet();

        String path = getMYSketchPathInAppFolder(fileset.getFileNameColor());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = FileUtil.calculateInSampleSize(options, requiredWidth, requiredHeight);
        options.inJustDecodeBounds = false;

        String strokePath = getMYSketchPathInAppFolder(fileset.getFileNameStroke());

        // The colour layer is copied to a mutable ARGB_8888 bitmap because a Canvas can only draw
        // onto a mutable bitmap. The stroke layer is drawn next and the line layer last, so the
        // line layer ends up on top.
        Bitmap thumbnailBitmap = BitmapFactory.decodeFile(path, options).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap strokeBitmap = BitmapFactory.decodeFile(strokePath, options);
        Bitmap lineBitmap = BitmapFactory.decodeFile(getSketchPathInAppFolder(mySketch.getSketch().getSketchFileName()), options);

        Canvas canvas = new Canvas(thumbnailBitmap);
        canvas.drawBitmap(strokeBitmap, 0, 0, null);
        canvas.drawBitmap(lineBitmap, 0, 0, null);

        return thumbnailBitmap;

    }

    public Bitmap loadBitmapForEffect(String effectName,int requiredWidth,int requiredHeight) {
        // Resolves a drawable by its name at runtime. An unknown name makes getIdentifier return
        // 0.
        int resId = context.getResources().getIdentifier(context.getPackageName() + ":drawable/" + effectName, null, null);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        // Calculate inSampleSize
        options.inSampleSize = FileUtil.calculateInSampleSize(options, requiredWidth, requiredHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Writes the colour layer first and then the stroke layer, returning false at the first
     * exception. If the second write fails, the first file stays on disk.
     */
    public boolean saveMySketchFile(String filename, Bitmap colorBitmap, Bitmap strokeBitmap) {
        MySketchFileSet fileSet = new MySketchFileSet(filename);

        String colorPath = getSketchFolder() + SLASH + FileUtil.addPNGFormat(fileSet.getFileNameColor());
        String strokePath = getSketchFolder() + SLASH + FileUtil.addPNGFormat(fileSet.getFileNameStroke());

        String[] paths = new String[]{colorPath,strokePath};
        Bitmap[] bitmaps = new Bitmap[]{colorBitmap, strokeBitmap};


        for (int counter = 0; counter < paths.length; counter++) {
            File newFile = new File(paths[counter]);
            Bitmap bm = bitmaps[counter];
            try {
                FileOutputStream out = new FileOutputStream(newFile);
                bm.compress(Bitmap.CompressFormat.PNG, QUALITY, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Delete results are ignored, so files that are already missing cause no error.
     */
    public void removeMySketchFile(String filename) {
        MySketchFileSet fileSet = new MySketchFileSet(filename);

        String colorPath = getSketchFolder() + SLASH + FileUtil.addPNGFormat(fileSet.getFileNameColor());
        String strokePath = getSketchFolder() + SLASH + FileUtil.addPNGFormat(fileSet.getFileNameStroke());
        String[] paths = new String[]{colorPath,strokePath};
        for (int counter = 0; counter < paths.length; counter++) {
            File file = new File(paths[counter]);
            file.delete();
        }
    }

    /**
     * 保存ファイル名を取得.
     *
     * @param title ファイル名となる文字 (\nは封じています)
     */
    public String getFileName(String title, Date date) {


        // The result is "irodori", then the date in yyyyMMdd-HHmmss, then the title with newlines
        // turned into spaces: "my\nart" ends the name as "my art". Locale.JAPAN keeps the digits
        // in the date ASCII.
        String removeLFName = title.replace('\n', ' ');    //(\nを封じる)

        // 現在日時をファイル名にする
        SimpleDateFormat dateFmt = new SimpleDateFormat(FileFormatSavingDate, java.util.Locale.JAPAN);


        String resultString = PrefixSaveFile + dateFmt.format(date) + removeLFName;

        return resultString;
    }
}
