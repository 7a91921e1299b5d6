/*
 * Shares an image given as params[0]. On a background thread Glide fetches it at original size
 * into its download cache, and the bytes are copied into cache/images/irodori_images.jpg; on the
 * main thread that copy is exposed through FileProvider and offered to other apps in an
 * ACTION_SEND chooser. Glide and the cache directory use the FacebookSdk application context,
 * while mContext only starts the chooser.
 */
package jp.co.evrerio.irodori.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.facebook.FacebookSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class ImageShareTask extends AsyncTask<String, String, File> {
    private Context mContext;
    private ProgressDialog progressDialog;

    public ImageShareTask(Context context) {
        mContext = context;
    }

    @Override
    protected void onProgressUpdate(String[] values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected File doInBackground(String... params) {
        String imagePath = params[0];
        FutureTarget target = Glide.with(FacebookSdk.getApplicationContext())
                .load(imagePath)
                .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        File inDir = new File(FacebookSdk.getApplicationContext().getCacheDir() + File.separator + "images");
        if (!inDir.exists()) {
            inDir.mkdir();
        }
        // Fixed name, opened without append, so each share overwrites the previous copy.
        File outFile = new File(inDir.getAbsolutePath(), "irodori_images.jpg");

        try {
            // get() blocks until the download finishes, which is why this runs in doInBackground.
            File imageFile = (File) target.get();
            Log.d("ImageShareTask", "share file: " + imageFile.getAbsolutePath());
            FileChannel inChannel = new FileInputStream(imageFile).getChannel();
            FileChannel outChannel = new FileOutputStream(outFile, false).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

            inChannel.close();
            outChannel.close();
            return outFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed download or copy shares nothing.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null) {
            // The file must lie under a path that the provider with authority
            // FileShareHelper.AUTHORISER exposes, or getUriForFile throws; the read grant lets the
            // receiving app open the URI.
            Uri contentUri = FileProvider.getUriForFile(FacebookSdk.getApplicationContext(), FileShareHelper.AUTHORISER, file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mContext.startActivity(Intent.createChooser(shareIntent, ""));
        }
    }
}
