/*
 * Posts a sketch in two network steps under one non-cancelable progress dialog. executePost
 * uploads the local file at tempCacheFileURL as a multipart image through the no-auth client. On a
 * successful response, post sends the returned server path and the caption through the
 * authenticated client, and the local file is deleted. Only the second step calls
 * OnCompleteListener, so a failed upload just dismisses the dialog, sometimes with a toast. The
 * listener and ToastPresenter are read when responses arrive, so both should be set before
 * executePost.
 */
package jp.co.evrerio.irodori.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.model.retrofit.Image;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.RetrofitConnection;
import jp.co.evrerio.irodori.network.UploadType;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class PostSketch {
    public static final String TAG = PostSketch.class.getName();

    public interface OnCompleteListener {
        void onComplete();
        void onFailed();
    }

    /**
     * Created in executePost and dismissed by whichever callback ends the flow; it stays shown
     * from the upload through the post request.
     */
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Local file to upload; deleted after a successful upload response.
     */
    private String tempCacheFileURL;
    /**
     * May be null; post replaces null with an empty string before sending.
     */
    private String caption;
    private OnCompleteListener listener;
    private ToastPresenter mToastPresenter;

    public PostSketch(@NonNull Context context, @NonNull String tempCacheFileURL, String caption) {
        this.context = context;
        this.tempCacheFileURL = tempCacheFileURL;
        this.caption = caption;
    }

    public void setToastPresenter(ToastPresenter presenter) {
        mToastPresenter = presenter;
    }

    /**
     * Does nothing when no presenter has been set.
     */
    private void showShortToast(String message) {
        if (mToastPresenter != null) {
            mToastPresenter.showShortToast(message);
        }
    }

    public void setCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the context and presenter; executePost and the response callbacks read context, so
     * call this only once the flow is over.
     */
    public void destroy() {
        this.context = null;
        this.mToastPresenter = null;
    }

    public void executePost() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.post_posting_dialog_message));
        progressDialog.setCancelable(false);
        progressDialog.show();

        RetrofitConnection retrofitConnection = new RetrofitConnection(
                ApiInterface.API_END_POINT,
                GsonConverterFactory.create(),
                ApiInterface.class,
                RetrofitConnection.getNoAuthClient())
                .connection();

        Log.d(TAG, "画像パス: " + tempCacheFileURL);
        File file = new File(tempCacheFileURL);
        Map<String, RequestBody> fileMap = new HashMap<>();
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
        fileMap.put("file\"; filename=\"" + file.getName(), requestBody);
        retrofitConnection.postImageUpload(fileMap, UploadType.POST.getNumber(), new RetrofitConnection.OnResponseDetailListener() {
            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "upload file response: " + response.raw());
                Log.d(TAG, "upload file body: " + response.body());
                if (response.isSuccessful()) {
                    Image image = (Image) response.body();
                    Log.d(TAG, "uploaded_image_URL_ON_SERVER : " + image.getImagePath());
                    // post is started before the local file is deleted; it needs only the server
                    // path, and the dialog stays up until post's callbacks dismiss it.
                    post(image.getImagePath());
                    FileUtil.deleteTempProfileFile(tempCacheFileURL);
                } else {
                    // A non-success upload response only closes the dialog: no toast and no
                    // listener call.
                    progressDialog.dismiss();
                }
            }

            @Override
            public void unauthenticated(Call call, Response response) {
                showShortToast(context.getString(R.string.post_network_error));
                progressDialog.dismiss();
            }

            @Override
            public void clientError(Call call, Response response, String message) {
                showShortToast(context.getString(R.string.post_network_error));
                progressDialog.dismiss();
            }

            @Override
            public void serverError(Call call, Response response) {
                showShortToast(context.getString(R.string.post_network_error));
                progressDialog.dismiss();
            }

            @Override
            public void networkError(Call call, IOException e) {

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // A failed call closes the dialog without a toast or listener call.
                progressDialog.dismiss();
            }

            @Override
            public void onAllFailure() {
                showShortToast(context.getString(R.string.post_network_error));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Sends the caption under POST_KEY_MESSAGE and the uploaded path under POST_KEY_RESOURCE_PATH.
     * The onResponse, unauthenticated, clientError, serverError and onAllFailure callbacks each
     * close the dialog and notify the listener; networkError and onFailure do neither.
     */
    private void post(String imageUrl) {
        Log.d(TAG, "post: image url " + imageUrl);
        RetrofitConnection connection = new RetrofitConnection(
                ApiInterface.API_END_POINT,
                GsonConverterFactory.create(),
                ApiInterface.class,
                RetrofitConnection.getClient(context))
                .connection();

        HashMap<String, String> postMsg = new HashMap<>();
        // Keeps the message entry present even without a caption.
        if (caption == null) {
            caption = "";
        }
        postMsg.put(ApiInterface.POST_KEY_MESSAGE, caption);
        postMsg.put(ApiInterface.POST_KEY_RESOURCE_PATH, imageUrl);

        connection.post(postMsg, new RetrofitConnection.OnResponseDetailListener() {
            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "upload post response: " + response.raw());
                if (response.isSuccessful()) {
                    Log.d(TAG, "post successful");
                    progressDialog.dismiss();
                    showShortToast(context.getString(R.string.post_new_image_message));
                    if (listener != null) {
                        listener.onComplete();
                    }
                } else {
                    Log.d(TAG, "Error while posting");
                    progressDialog.dismiss();
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }

            @Override
            public void unauthenticated(Call call, Response response) {
                Log.d(TAG, "Error while posting unauthenticated: " + response.message());
                progressDialog.dismiss();
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void clientError(Call call, Response response, String message) {
                Log.d(TAG, "Error while posting clientError: " + response.message());
                progressDialog.dismiss();
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void serverError(Call call, Response response) {
                Log.d(TAG, "Error while posting serverError: " + response.message());
                progressDialog.dismiss();
                // Unlike unauthenticated and clientError, a server error also shows the
                // network-error toast.
                showShortToast(context.getString(R.string.post_network_error));
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void networkError(Call call, IOException e) {

            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                progressDialog.dismiss();
                showShortToast(context.getString(R.string.post_network_error));
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }
}
