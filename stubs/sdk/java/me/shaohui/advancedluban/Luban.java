// Stand-in for the image compressor of advancedluban (me.shaohui.advancedluban), which no registry
// serves. It re-encodes the image as JPEG, lowering the quality and then the size, until the file
// is no bigger than asked; the work runs on its own thread and the listener hears on the main
// thread.
package me.shaohui.advancedluban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Luban {
    public static final int CUSTOM_GEAR = 4;

    private static final int MIN_QUALITY = 40;

    private final File file;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int maxSize;

    private Luban(File file) {
        this.file = file;
    }

    public static Luban compress(Context context, File file) {
        return new Luban(file);
    }

    /**
     * Largest size of the result in KB; 0 leaves the size free.
     */
    public Luban setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    /**
     * There is one way of compressing only, the one that keeps to the maximum size.
     */
    public Luban putGear(int gear) {
        return this;
    }

    public void launch(final OnCompressListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File result = compress();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private File compress() throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("cannot decode " + file);
        }
        long limit = maxSize > 0 ? maxSize * 1024L : Long.MAX_VALUE;
        int quality = 90;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > limit) {
            if (quality > MIN_QUALITY) {
                quality -= 10;
            } else {
                int width = bitmap.getWidth() / 2;
                int height = bitmap.getHeight() / 2;
                if (width < 1 || height < 1) {
                    break;
                }
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                bitmap.recycle();
                bitmap = scaled;
            }
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        bitmap.recycle();

        File result = new File(file.getParentFile(), "compressed_" + file.getName());
        FileOutputStream os = new FileOutputStream(result);
        try {
            out.writeTo(os);
        } finally {
            os.close();
        }
        return result;
    }
}
