/*
 * Builds a shareable PNG of a sketch and an ACTION_SEND intent for it. Either setMySketch or
 * convertToBitmapFromView must run first. setMySketch decodes the line, colour and stroke files
 * into fields. convertToBitmapFromView renders a view into shareBitmap, which getImage prefers
 * over compositing the decoded layers. getShareIntentWithFile writes the image to a time-stamped
 * file under cache/images and exposes it through FileProvider, and deleteCacheFile empties that
 * folder and clears shareBitmap. All state lives in one shared instance whose context is replaced
 * on each getInstance call.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.MySketchFileSet;
import jp.co.evrerio.irodori.view.EffectApplyView;

/**
 * シェア用ヘルパークラス
 */
public class FileShareHelper {
    /**
     * FileProvider.getUriForFile throws unless this matches the authority of a provider the app
     * declares, and that provider's paths must cover the cache images folder.
     */
    public static final String AUTHORISER = "jp.co.evrerio.irodori.provider";
    // キャッシュファイル格納先
    private static final String directoryName = "images";
    private static FileShareHelper fileShareHelper = new FileShareHelper();
    /**
     * Replaced by a time-stamped name on every getShareIntentWithFile call.
     */
    private String fileName = "tmp.png";
    private File cacheFilePath;
    private Context context;
    // シェア対象
    private File tFile;    //点ファイル
    private File wFile;    //着彩ファイル
    private File wFile2;    //下図ファイル
    private Bitmap oBitmap;
    private Bitmap wBitmap;
    private Bitmap wBitmap2;
    // キャッシュファイル
    private File cacheFile;
    // シェア画像
    private Bitmap shareBitmap;

    public static FileShareHelper getInstance(Context context) {
        fileShareHelper.context = context;
        return fileShareHelper;
    }

    /**
     * シェア対象のデータを設定する
     * <p/>
     * ！！！上書きして使います！！！
     *
     * @param mySketch 着彩ファイル名(下図ファイルの名前もこのファイルから作られます)
     * @throws NullPointerException
     */
    public void setMySketch(MySketch mySketch) {
        MySketchFileSet fileSet = mySketch.getFileSet();
        FileIO io = FileIO.getInstance(context);
        String tFileAbsolutePath = io.getSketchPathInAppFolder(mySketch.getSketch().getSketchFileName());
        tFile = new File(tFileAbsolutePath);

        String wFileAbsolutePath = io.getMYSketchPathInAppFolder(fileSet.getFileNameColor());
        wFile = new File(wFileAbsolutePath);

        String wFileAbsolutePath2 = io.getMYSketchPathInAppFolder(fileSet.getFileNameStroke());
        wFile2 = new File(wFileAbsolutePath2);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        // The three layers are decoded at full size with dithering. Unlike the FileIO loaders,
        // they are not downsampled.
        oBitmap = BitmapFactory.decodeFile(tFile.getAbsolutePath(), options);
        wBitmap = BitmapFactory.decodeFile(wFile.getAbsolutePath(), options);
        wBitmap2 = BitmapFactory.decodeFile(wFile2.getAbsolutePath(), options);
    }


    /**
     * 点ファイル、着彩ファイルを合成してシェア画像を作成して返す.
     *
     * @return シェア画像
     */
    public Bitmap getImage() {

        Bitmap bm;
        // A bitmap rendered from a view wins, and it stays in use until deleteCacheFile clears it.
        if (shareBitmap != null) {
            bm = shareBitmap;
        } else {

            // The canvas takes the colour layer's size. It is painted white first so transparent
            // areas come out white in the PNG. The colour layer is drawn next, then the stroke
            // layer, with the line layer on top.
            bm = Bitmap.createBitmap(wBitmap.getWidth(), wBitmap.getHeight(), wBitmap.getConfig());
            Canvas canvas = new Canvas(bm);

            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(wBitmap, new Matrix(), null);
            canvas.drawBitmap(wBitmap2, new Matrix(), null);
            canvas.drawBitmap(oBitmap, 0, 0, null);
        }

        return bm;
    }

    /**
     * シェア用のインテントを作成する（大元となるファイルを生成する）
     *
     * @return シェア用インテント
     */
    public Intent getShareIntentWithFile(Context context) {

        // キャッシュフォルダ作成
        Bitmap shareBitmap = getImage();
        // The local shareBitmap above hides the field, so the field is left unchanged here.
        cacheFilePath = new File(context.getCacheDir() + File.separator, directoryName);
        if (!cacheFilePath.exists()) {
            cacheFilePath.mkdir();
        }

        // In Android's DateFormat, kk is the hour of the day from 1 to 24. Two shares within the
        // same second get the same name, and the second overwrites the first.
        CharSequence date = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance());

        fileName = "irodori_" + date + FileIO.PNG_FORMAT_1;
        cacheFile = new File(cacheFilePath + File.separator, fileName);

        // シェア対象のファイルを格納
        try {
            FileOutputStream fos = new FileOutputStream(cacheFile);
            shareBitmap.compress(Bitmap.CompressFormat.PNG, FileIO.getInstance(context).QUALITY, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri imageUri = FileProvider.getUriForFile(context, AUTHORISER, cacheFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // These grants let the receiving app open the content URI without any storage permission
        // of its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return shareIntent;
    }

    /**
     * キャッシュフォルダを削除する
     */
    public boolean deleteCacheFile() {
        boolean cacheFileIsDelete = false;

        if (cacheFilePath != null && cacheFilePath.exists()) {
            // A folder is only deleted once it is empty.
            for (File file : cacheFilePath.listFiles()) {
                file.delete();
            }
            // Returns true only when the folder itself is removed, and false when no share has
            // been made yet.
            cacheFileIsDelete = cacheFilePath.delete();
        }
        shareBitmap = null;
        return cacheFileIsDelete;
    }

    public void convertToBitmapFromView(EffectApplyView view) {
        // The size comes from the layout params, so the view needs a fixed positive width and
        // height. Params of MATCH_PARENT (-1) or WRAP_CONTENT (-2) would make createBitmap throw.
        // The view is then laid out at its current bounds and drawn onto the canvas.
        shareBitmap = Bitmap.createBitmap(view.getLayoutParams().width, view.getLayoutParams().height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(shareBitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
    }
}
