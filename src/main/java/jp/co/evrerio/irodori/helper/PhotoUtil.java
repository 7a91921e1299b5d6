/*
 * Reads a picked image's EXIF orientation and returns a Bitmap rotated to match, so photos display
 * upright.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

public class PhotoUtil {

    /**
     * 画像のEXIFの向きに合わせて回転したBitmapを返す。回転不要なら元のBitmapを返す
     */
    public static Bitmap rotateImageIfRequired(Bitmap img, Context context, Uri selectedImage) throws IOException {
        ExifInterface ei;
        // From Android N the EXIF data is read through the ContentResolver stream; older versions
        // use the Uri's path as a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            InputStream input = context.getContentResolver().openInputStream(selectedImage);
            ei = new ExifInterface(input);
            input.close();
        } else {
            ei = new ExifInterface(selectedImage.getPath());
        }

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            // Normal, missing and mirrored orientations all fall here and return the input Bitmap
            // itself.
            default:
                return img;
        }
    }

    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // A new filtered Bitmap is built; for 90 or 270 degrees width and height swap, so 400x300
        // becomes 300x400.
        return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
    }
}
