/*
 * Uploads a batch of local image files, one request per file, and reports the batch result once
 * through a listener. Callers chain addPath and listener and then call upload, which sends one
 * request per registered path through a RetrofitConnection built with the no-auth client. Each
 * answer adds to uploaded, keyed by the server's image path, or to failed. When the two sizes
 * together reach the number of paths, the listener gets onSuccess with the uploaded map only if
 * every file succeeded, and onFailed otherwise.
 */
package jp.co.evrerio.irodori.network;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.evrerio.irodori.model.retrofit.Image;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class ImageUploader {

    private Context context;
    private ImageUploadListener listener;
    /**
     * Keyed by path, so adding the same path twice keeps one entry with the later type.
     */
    private HashMap<String,UploadType>filePaths;
    private HashMap<String,UploadType>uploaded;
    private ArrayList<String>failed;

    public interface ImageUploadListener {
        void onSuccess(HashMap<String,UploadType>files);
        void onFailed();
        void onError();
    }

    public ImageUploader(Context context) {
        this.context = context;
        filePaths = new HashMap<>();
        uploaded = new HashMap<>();
        failed = new ArrayList<>();
    }

    public ImageUploader addPath(String filePath, UploadType type) {
        filePaths.put(filePath,type);
        return this;
    }

    public ImageUploader listener(ImageUploadListener listener) {
        this.listener = listener;
        return this;
    }

    public void upload() {

        // A missing context or an empty batch reports onError and sends nothing.
        if (this.context == null) {
            if (this.listener != null) {
                this.listener.onError();
            }
            return;
        }

        if (this.filePaths.size() == 0) {
            if (this.listener != null) {
                this.listener.onError();
            }
            return;
        }

        for (String path : this.filePaths.keySet()) {
            _upload(path, this.filePaths.get(path));
        }

    }

    private void _upload(final String path,final UploadType type) {
        RetrofitConnection retrofitConnection = new RetrofitConnection(
                ApiInterface.API_END_POINT,
                GsonConverterFactory.create(),
                ApiInterface.class,
                RetrofitConnection.getNoAuthClient()
        ).connection();

        File file = new File(path);
        Map<String, RequestBody> map = new HashMap<>();
        RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);
        // Packs the filename into the part name: for photo.jpg the key file"; filename="photo.jpg
        // produces a header reading name="file"; filename="photo.jpg".
        map.put("file\"; filename=\"" + file.getName(), body);
        retrofitConnection.postImageUpload(map, type.getNumber(), new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                Image res = (Image) response.body();
                uploaded.put(res.getImagePath(),type);
                // Finishes only when every path has answered; e.g. with 3 paths, 2 uploaded and 1
                // failed, the third answer triggers onFailed.
                if ((uploaded.size()+failed.size())==filePaths.size()) {

                    if (uploaded.size() == filePaths.size()) {
                        if (listener != null) {
                            listener.onSuccess(uploaded);
                        }
                    }
                    else {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }

                }

            }
            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                // Failures are counted by local path, while successes are keyed by the returned
                // image path.
                failed.add(path);
                if ((uploaded.size()+failed.size())==filePaths.size()) {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }
        });

    }

}
