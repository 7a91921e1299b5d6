/*
 * Wraps a Retrofit service interface so that each API call is enqueued asynchronously and its
 * outcome reaches an OnResponseListener. getConnection builds an OkHttpClient whose interceptor
 * stamps fixed headers, plus a JWT or Facebook token header when a login token is stored. It then
 * creates the Retrofit instance and calls connection() to build the service proxy. Every request
 * method enqueues one call and passes both callback paths to handleOnResponse or handleOnFailure,
 * which pick listener methods by status code or failure type. Failed calls are re-sent by cloning,
 * and the re-sends are counted in mRetryCount, which is shared by all requests made through one
 * connection object.
 */
package jp.co.evrerio.irodori.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.model.retrofit.BlockContainer;
import jp.co.evrerio.irodori.model.retrofit.CommentContainer;
import jp.co.evrerio.irodori.model.retrofit.CommentPost;
import jp.co.evrerio.irodori.model.retrofit.EndpointRequest;
import jp.co.evrerio.irodori.model.retrofit.Image;
import jp.co.evrerio.irodori.model.retrofit.Login;
import jp.co.evrerio.irodori.model.retrofit.PasswordResetRequest;
import jp.co.evrerio.irodori.model.retrofit.PostContainer;
import jp.co.evrerio.irodori.model.retrofit.ProfileContainer;
import jp.co.evrerio.irodori.model.retrofit.RegisterRequest;
import jp.co.evrerio.irodori.model.retrofit.RegisterRequestFb;
import jp.co.evrerio.irodori.model.retrofit.TimelineContainer;
import jp.co.evrerio.irodori.model.retrofit.UserInfoContainer;
import jp.co.evrerio.irodori.model.retrofit.UsersContainer;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * @overview Retrofitのコネクションクラス
 */
public class RetrofitConnection {
    /**
     * Log tag built from the class's simple name; the retry log and the null-context log in
     * getClient use it.
     */
    private static final String TAG = RetrofitConnection.class.getSimpleName();
    /**
     * Service proxy created by connection(); it stays null until then, so a request method called
     * before connection() throws a NullPointerException when it asks the proxy for a Call.
     */
    private ApiInterface mApiInterface;
    /**
     * Built once in the constructor from the base URL, converter factory and client; connection()
     * uses it to create mApiInterface.
     */
    private Retrofit mRetrofit;
    /**
     * Service interface class that connection() hands to mRetrofit.create to build the proxy.
     */
    private Class<ApiInterface> mService;
    /**
     * Number of re-sends allowed after the first failure. With 5, a call that keeps failing is
     * sent 6 times in all before onAllFailure is reported.
     */
    private static final int MAX_RETRY = 5;
    /**
     * Re-sends made so far. Because it is an instance field, every call made through this
     * connection adds to and resets the same counter.
     */
    private int mRetryCount = 0;

    /**
     * Base callback set. A listener that implements only this interface gets onResponse for every
     * HTTP answer, whatever its status code. It gets onFailure for every uncancelled transport
     * failure, followed by a retry, and onAllFailure once the retry budget is spent.
     */
    public interface OnResponseListener {
        void onFailure(Call call, Throwable t);

        void onResponse(Call call, Response response);

        void onAllFailure();

    }

    /**
     * Finer callback set. When the listener implements it, handleOnResponse splits answers by
     * status range, and handleOnFailure sends IOExceptions to networkError. For such a listener
     * this class never calls onFailure.
     */
    public interface OnResponseDetailListener extends OnResponseListener {
        /**
         * Called for status 401 only. That code is tested before the general 4xx range, so it
         * never reaches clientError.
         */
        void unauthenticated(Call call, Response response);

        /**
         * Called for any 4xx status other than 401. errorCode is the string read from the error
         * body's JSON, or null when the body can't be read or parsed or lacks the key.
         */
        void clientError(Call call, Response response, String errorCode);

        /**
         * Called on each IOException failure of an uncancelled call, just before the retry is
         * queued or onAllFailure is reported. With the budget of 5 it can therefore fire up to 6
         * times for one request.
         */
        void networkError(Call call, IOException e);

        /**
         * Called for any status from 500 to 599.
         */
        void serverError(Call call, Response response);
    }

    /**
     * Only configures Retrofit here; no service proxy exists until connection() runs.
     * Retrofit.Builder.baseUrl rejects a URL whose path does not end in a slash, so a bad url
     * fails in this constructor.
     */
    public RetrofitConnection(String url, Converter.Factory factory, Class<ApiInterface> service, OkHttpClient client) {
        mService = service;
        mRetrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(factory)
                .build();
    }

    /**
     * Must run before any request method. It returns this so it can be chained, as getConnection
     * does. Calling it again replaces the proxy with a new one built from the same Retrofit
     * instance.
     */
    public RetrofitConnection connection() {
        mApiInterface = mRetrofit.create(mService);
        return this;
    }

    /**
     * Shows the pattern every request method below follows: get a Call from the proxy, enqueue it,
     * and forward both callback paths to the shared handlers. The method returns at once, and the
     * listener is invoked later from Retrofit's callback.
     */
    public void postRegister(RegisterRequest request, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postRegister(request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Here this is the anonymous Callback itself. A retry therefore re-enqueues a
                // clone with the same callback, so a repeated failure comes back through this same
                // path and adds to the shared counter.
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Same flow as postRegister, but it sends the Facebook registration request body.
     */
    public void postFBRegister(RegisterRequestFb request, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postRegisterFb(request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Sends the EndpointRequest; its outcome reaches the listener through the same shared handlers
     * as every other call.
     */
    public void registerDeviceToken(EndpointRequest request, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postEndpoint(request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Takes no body or parameters. The request carries only what the client's interceptor adds,
     * including the token header when one was stored when the client was built.
     */
    public void onChangedFBProfile(@NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.trackingFBProfile();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * The response type is Login, so the configured converter turns a 2xx body into a Login object
     * before onResponse receives it. Error bodies are left unconverted.
     */
    public void postLogin(HashMap<String, String> hashMap, @NonNull final OnResponseListener listener) {
        Call<Login> call = mApiInterface.postLogin(hashMap);
        call.enqueue(new Callback<Login>() {
            @Override
            public void onResponse(Call<Login> call, Response<Login> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<Login> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Sends no body. Any token header comes from the client, so logging out here does not change
     * headers on later calls made through this same connection.
     */
    public void postLogout(@NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postLogout();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Returns the enqueued Call so the caller can cancel it. If the call is cancelled before it
     * fails, the listener hears nothing, because handleOnFailure ignores cancelled calls.
     */
    public Call<ProfileContainer> getProfile(int userId, @NonNull final OnResponseListener listener) {
        Call<ProfileContainer> call = mApiInterface.getProfile(userId);
        call.enqueue(new Callback<ProfileContainer>() {
            @Override
            public void onResponse(Call<ProfileContainer> call, Response<ProfileContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ProfileContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
        return call;
    }

    /**
     * The body is a map of maps, so the converter serializes it as a JSON object that nests one
     * object per outer key.
     */
    public void postUpdateProfile(int userId, HashMap<String, HashMap<String, String>> body, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postUpdateProfile(userId, body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * The flat string map is sent as the request body exactly as given.
     */
    public void post(HashMap<String, String> body, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.post(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Converts a successful answer into a PostContainer for the listener.
     */
    public void getPost(int postId, @NonNull final OnResponseListener listener) {
        Call<PostContainer> call = mApiInterface.getPost(postId);
        call.enqueue(new Callback<PostContainer>() {
            @Override
            public void onResponse(Call<PostContainer> call, Response<PostContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<PostContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Same flow as postLike, using the postId given by the caller.
     */
    public void deletePost(int postId, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.deletePost(postId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Passes limit and pagetoken straight through to the service method for paging. Neither value
     * is checked here.
     */
    public void getComments(int postId, int limit, String pagetoken, @NonNull final OnResponseListener listener) {
        Call<CommentContainer> call = mApiInterface.getComments(postId, limit, pagetoken);
        call.enqueue(new Callback<CommentContainer>() {
            @Override
            public void onResponse(Call<CommentContainer> call, Response<CommentContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<CommentContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * The answer is converted to CommentPost, unlike most post calls here, which keep a raw
     * ResponseBody.
     */
    public void postComments(int postId, HashMap<String, String> hashMap, @NonNull final OnResponseListener listener) {
        Call<CommentPost> call = mApiInterface.postComments(postId, hashMap);
        call.enqueue(new Callback<CommentPost>() {
            @Override
            public void onResponse(Call<CommentPost> call, Response<CommentPost> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<CommentPost> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Takes the comment id as a long, whereas the post ids elsewhere in this class are ints.
     */
    public void postCommentReport(long id, int reason, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.reportComment(id, reason);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * paramsMap holds multipart parts already wrapped as RequestBody, and imageType is passed
     * along with them. The debug log lines only trace whether the call was sent and which callback
     * ran.
     */
    public void postImageUpload(Map<String, RequestBody> paramsMap, int imageType, @NonNull final OnResponseListener listener) {
        Call<Image> call = mApiInterface.postImageUpload(paramsMap, imageType);
        Log.d("TAG", "onResponse image called");
        call.enqueue(new Callback<Image>() {
            @Override
            public void onResponse(Call<Image> call, Response<Image> response) {
                Log.d("TAG", "onResponse image upload");
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<Image> call, Throwable t) {
                Log.d("TAG", "onFailure image upload");
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Pairs with deleteLike; both send only the postId.
     */
    public void postLike(int postId, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postLike(postId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Same flow as postLike for the matching delete call.
     */
    public void deleteLike(int postId, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.deleteLike(postId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Pairs with deleteBookmark; both send only the postId.
     */
    public void postBookmark(int postId, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postBookmark(postId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Same flow as postBookmark for the matching delete call.
     */
    public void deleteBookmark(int postId, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.deleteBookmark(postId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Sends the postId together with a reason value.
     */
    public void postReport(int postId, int reason, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postReport(postId,reason);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });

    }
    /**
     * Unlike the other delete calls, this one also takes a reason, and it passes the reason on to
     * the service.
     */
    public void deleteReport(int postId,int reason, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.deleteReport(postId,reason);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Sends the thumbnail map as given; the answer stays a raw ResponseBody.
     */
    public void updateThumbnail(Map<String, String> thumbnail, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.updateThumbnail(thumbnail);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Sends paramsMap unchanged to the service method.
     */
    public void updateUserName(Map<String, String> paramsMap, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.updateUserName(paramsMap);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Returns the enqueued Call, as getProfile does, so the caller can cancel it. The answer is
     * converted into a ProfileContainer.
     */
    public Call<ProfileContainer> updateUserData(int userId, Map<String, String> paramsMap, @NonNull final OnResponseListener listener) {
        Call<ProfileContainer> call = mApiInterface.updateUserData(userId, paramsMap);
        call.enqueue(new Callback<ProfileContainer>() {
            @Override
            public void onResponse(Call<ProfileContainer> call, Response<ProfileContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ProfileContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
        return call;
    }

    /**
     * Paged like getComments, with the limit and page token passed through unchanged.
     */
    public void getFollows(int userId, int limit, String pagetoken, @NonNull final OnResponseListener listener) {
        Call<UsersContainer> call = mApiInterface.getFollows(userId, limit, pagetoken);
        call.enqueue(new Callback<UsersContainer>() {
            @Override
            public void onResponse(Call<UsersContainer> call, Response<UsersContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<UsersContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Same paging parameters as getFollows, sent to the followers endpoint instead.
     */
    public void getFollowers(int userId, int limit, String pagetoken,@NonNull final OnResponseListener listener) {
        Call<UsersContainer> call = mApiInterface.getFollowers(userId, limit, pagetoken);
        call.enqueue(new Callback<UsersContainer>() {
            @Override
            public void onResponse(Call<UsersContainer> call, Response<UsersContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<UsersContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Returns the enqueued Call so the caller can cancel a follow that is still pending.
     */
    public Call<ResponseBody> postFollows(int userId, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postFollows(userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
        return call;
    }

    /**
     * Returns the enqueued Call, like postFollows.
     */
    public Call<ResponseBody> deleteFollow(int userId, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.deleteFollows(userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
        return call;
    }

    /**
     * Takes no parameters; the answer is converted into a BlockContainer.
     */
    public void getBlocks(@NonNull final OnResponseListener listener) {
        Call<BlockContainer> call = mApiInterface.getBlocks();
        call.enqueue(new Callback<BlockContainer>() {
            @Override
            public void onResponse(Call<BlockContainer> call, Response<BlockContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<BlockContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }
    /**
     * Sends the target user id together with a reason value.
     */
    public void postBlocks(int targetId, int reason, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postBlocks(targetId, reason);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }
    /**
     * Unlike postBlocks, this sends no reason.
     */
    public void deleteBlocks(int targetId, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.deleteBlocks(targetId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Sends the PasswordResetRequest as the body.
     */
    public void postPasswordReset(PasswordResetRequest request, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postPasswordReset(request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }
    /**
     * Sends the string map as the body, unchanged.
     */
    public void postPassword(HashMap<String, String> hashMap, @NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postPassword(hashMap);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }
    
    /**
     * Sends no body; only the headers added by the client go with it.
     */
    public void postMailConfirm(@NonNull final OnResponseListener listener) {
        Call<ResponseBody> call = mApiInterface.postMailConfirm();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * keyword must be non-null, since equals is called on it. An empty keyword selects the service
     * overload that takes only type; any other keyword is sent with type. For example, "" calls
     * getUsers(type), while "abc" calls getUsers("abc", type).
     */
    public void getUsers(String keyword, int type, @NonNull final OnResponseListener listener) {
        if (keyword.equals("")) {
            Call<UsersContainer> call = mApiInterface.getUsers(type);
            call.enqueue(new Callback<UsersContainer>() {
                @Override
                public void onResponse(Call<UsersContainer> call, Response<UsersContainer> response) {
                    handleOnResponse(listener, call, response);
                }

                @Override
                public void onFailure(Call<UsersContainer> call, Throwable t) {
                    handleOnFailure(listener, call, this, t);
                }
            });
        } else {
            Call<UsersContainer> call = mApiInterface.getUsers(keyword, type);
            call.enqueue(new Callback<UsersContainer>() {
                @Override
                public void onResponse(Call<UsersContainer> call, Response<UsersContainer> response) {
                    handleOnResponse(listener, call, response);
                }

                @Override
                public void onFailure(Call<UsersContainer> call, Throwable t) {
                    handleOnFailure(listener, call, this, t);
                }
            });
        }
    }

    /**
     * Full variant: it passes filter, offset, limit and the next-page token.
     */
    public void getTimeline(int userId, int filter, int offset, int limit, String nextPage, @NonNull final OnResponseListener listener) {
        Call<TimelineContainer> call = mApiInterface.getTimeline(userId, filter, offset, limit, nextPage);
        call.enqueue(new Callback<TimelineContainer>() {
            @Override
            public void onResponse(Call<TimelineContainer> call, Response<TimelineContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<TimelineContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Same as the variant above, minus the next-page token.
     */
    public void getTimeline(int userId, int filter, int offset, int limit, @NonNull final OnResponseListener listener) {
        Call<TimelineContainer> call = mApiInterface.getTimeline(userId, filter, offset, limit);
        call.enqueue(new Callback<TimelineContainer>() {
            @Override
            public void onResponse(Call<TimelineContainer> call, Response<TimelineContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<TimelineContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Takes no filter, only the user id and the offset and limit paging values.
     */
    public void getTimeline(int userId, int offset, int limit, @NonNull final OnResponseListener listener) {
        Call<TimelineContainer> call = mApiInterface.getTimeline(userId, offset, limit);
        call.enqueue(new Callback<TimelineContainer>() {
            @Override
            public void onResponse(Call<TimelineContainer> call, Response<TimelineContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<TimelineContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * postId is a boxed Integer, so a caller may pass null. The enqueued Call is returned so the
     * caller can cancel it.
     */
    public Call<TimelineContainer> getSearch(Integer postId, String query, int offset, int limit, String nextPage, @NonNull final OnResponseListener listener) {
        Call<TimelineContainer> call = mApiInterface.getSearch(postId, query, offset, limit, nextPage);
        call.enqueue(new Callback<TimelineContainer>() {
            @Override
            public void onResponse(Call<TimelineContainer> call, Response<TimelineContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<TimelineContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
        return call;
    }

    /**
     * Variant without postId and query; only the paging values are passed.
     */
    public Call<TimelineContainer> getSearch(int offset, int limit, String nextPage, @NonNull final OnResponseListener listener) {
        Call<TimelineContainer> call = mApiInterface.getSearch(offset, limit, nextPage);
        call.enqueue(new Callback<TimelineContainer>() {
            @Override
            public void onResponse(Call<TimelineContainer> call, Response<TimelineContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<TimelineContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
        return call;
    }


    /**
     * Takes no parameters; the answer is converted into a UserInfoContainer.
     */
    public void getUserInfo(@NonNull final OnResponseListener listener) {
        Call<UserInfoContainer> call = mApiInterface.getUserInfo();
        call.enqueue(new Callback<UserInfoContainer>() {
            @Override
            public void onResponse(Call<UserInfoContainer> call, Response<UserInfoContainer> response) {
                handleOnResponse(listener, call, response);
            }

            @Override
            public void onFailure(Call<UserInfoContainer> call, Throwable t) {
                handleOnFailure(listener, call, this, t);
            }
        });
    }

    /**
     * Any HTTP answer, error statuses included, resets the counter. Retries only follow transport
     * failures, so once an answer arrives the request is settled.
     */
    private void handleOnResponse(OnResponseListener listener, Call call, Response response) {
        // An answer ends the request's retries, so the next request starts with a full budget.
        mRetryCount = 0;
        if (listener instanceof RetrofitConnection.OnResponseDetailListener) {
            int code = response.code();
            // Traces by status code: 204 goes to onResponse, 401 to unauthenticated, 422 to
            // clientError, 503 to serverError, and 302 or 101 to onAllFailure.
            if (code >= 200 && code < 300) {
                listener.onResponse(call, response);
            } else if (code == 401) {
                ((RetrofitConnection.OnResponseDetailListener) listener).unauthenticated(call, response);
            } else if (code >= 400 && code < 500) {
                // string() reads the whole error body, and an OkHttp body can be read only once. A
                // listener that calls errorBody() again in clientError will find it already
                // consumed.
                ResponseBody errorResponseBody = response.errorBody();
                // Stays null whenever the body is missing the key or is not JSON, since the catch
                // below leaves it unset.
                String errorCode = null;
                try {
                    String resultJson = errorResponseBody.string();
                    JSONObject jsonData = new JSONObject(resultJson);
                    // Reads the value stored under ERROR_CODE_KEY. JSONObject.get throws
                    // JSONException when the key is absent, which leaves errorCode null.
                    errorCode = (String) jsonData.get(ApiInterface.ERROR_CODE_KEY);
                } catch (JSONException | IOException e) {
                    // A parse or read failure is only printed; clientError still runs, with a null
                    // errorCode.
                    e.printStackTrace();
                }
                ((RetrofitConnection.OnResponseDetailListener) listener).clientError(call, response, errorCode);
            } else if (code >= 500 && code < 600) {
                ((RetrofitConnection.OnResponseDetailListener) listener).serverError(call, response);
            } else {
                // Reached for status codes outside the 2xx, 4xx and 5xx ranges, for example 1xx or
                // 3xx answers that reach this handler.
                listener.onAllFailure();
            }
        } else {
            // Listeners without the detail interface get every answer here and must check the
            // status themselves.
            listener.onResponse(call, response);
        }
    }

    /**
     * A cancelled call produces no callback at all and is not retried, so cancelling is silent for
     * the listener.
     */
    private void handleOnFailure(OnResponseListener listener, Call call, Callback callback, Throwable t) {
        // Only uncancelled calls reach the branches below.
        if (!call.isCanceled()) {
            if (listener instanceof RetrofitConnection.OnResponseDetailListener) {
                // For detail listeners, only IOExceptions are retried. Any other Throwable goes
                // straight to onAllFailure, with no retry and no change to the counter.
                if (t instanceof IOException) {
                    ((RetrofitConnection.OnResponseDetailListener) listener).networkError(call, (IOException) t);
                    handlingRetry(call, callback, listener);
                } else {
                    listener.onAllFailure();
                }
            } else {
                // Listeners without the detail interface get onFailure for every kind of
                // Throwable, and every kind is retried.
                listener.onFailure(call, t);
                handlingRetry(call, callback, listener);
            }
        }
    }

    /**
     * Trace: failures seen at counts 0 through 4 each queue a clone and raise the count, ending at
     * 5. The next failure sees 5, reports onAllFailure and resets the count to 0.
     */
    private void handlingRetry(Call call, Callback callback, OnResponseListener listener) {
        // mRetryCount belongs to this connection, not to one request. The count returns to 0 here,
        // after giving up, and in handleOnResponse, once an answer arrives.
        if (mRetryCount < MAX_RETRY) {
            Log.d(TAG, "retrofit retry..." + mRetryCount);
            // A Retrofit Call can be executed only once, so a clone carrying the same request is
            // enqueued instead of the original.
            Call<ResponseBody> cloneCall = call.clone();
            cloneCall.enqueue(callback);
            mRetryCount++;
        } else {
            // Reached once the budget is spent; the count is then cleared for the next request.
            listener.onAllFailure();
            mRetryCount = 0;
        }
    }

    /**
     * Passes type -1 and a null token, so the interceptor adds only the two fixed headers and
     * never a token header.
     */
    public static OkHttpClient getNoAuthClient() {
        return _getClient(BuildConfig.BUILD_TYPE, -1, null);
    }

    /**
     * Reads the login type and token once, here, and the interceptor keeps them. A later login or
     * logout only changes the headers once a new client is built, for example through
     * getConnection.
     */
    public static OkHttpClient getClient(Context context) {
        if (context == null) {
            Log.d(TAG, "Context is null, return no auth client");
            return getNoAuthClient();
        } else {
            int loginType = AppPreference.getLoginType(context);
            String apiToken = AppPreference.getAPIToken(context);
            return _getClient(BuildConfig.BUILD_TYPE, loginType, apiToken);
        }
    }

    /**
     * Any buildType other than "debug" gets a default OkHttpClient.Builder. The debug branch sets
     * its own SSL socket factory and hostname verifier. Both branches install the same header
     * interceptor.
     */
    private static OkHttpClient _getClient(String buildType, int type, String token) {
        final OkHttpClient client;


        if ("debug".equals(buildType)) {
            try {
                final TrustManager[] trustAllCerts = new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        }
                };
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new SecureRandom());

                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();

                // Runs for every request sent by this client, including cloned retries, so each
                // attempt gets the same headers.
                okhttpBuilder.addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // The request as built by Retrofit from the service method, before the
                        // headers below are added.
                        Request original = chain.request();

                        // Request customization: add request headers
                        Request.Builder requestBuilder = original.newBuilder()
                                .header(ApiInterface.KEY_CONTENT_TYPE, ApiInterface.VALUE_CONTENT_TYPE)
                                .header(ApiInterface.KEY_X_ACCESS_KEY, ApiInterface.VALUE_X_ACCESS_KEY)
                                .method(original.method(), original.body());

                        // Holds whichever of the three builds below the token and type select.
                        Request request;
                        //ログイン時にtokenが保存されていたらつける
                        if (token != null && !token.isEmpty() && type == ApiInterface.TYPE_JWT_TOKEN) {
                            // Chosen only when the token is non-empty and type equals the JWT
                            // constant. Because header() replaces an existing value, this header
                            // overrides one of the same name that the service method set.
                            request = requestBuilder
                                    .header(ApiInterface.KEY_JWT_HEADER_TOKEN, token)
                                    .build();
                        } else if (token != null && !token.isEmpty() && type == ApiInterface.TYPE_FB_TOKEN) {
                            // Facebook token branch. It uses a different header key but has the
                            // same non-empty token requirement as the JWT branch.
                            request = requestBuilder
                                    .header(ApiInterface.KEY_FB_HEADER_TOKEN, token)
                                    .build();
                        } else {
                            // Reached when the token is null or empty, or when type matches
                            // neither constant. With getNoAuthClient's -1 and null, the request
                            // carries only the fixed headers.
                            request = requestBuilder.build();
                        }

                        // Sends the rebuilt request on down the chain and returns its response
                        // unchanged.
                        return chain.proceed(request);
                    }
                });
                //Create an ssl socket factory with our all-trusting manager
                okhttpBuilder.sslSocketFactory(sslSocketFactory);
                okhttpBuilder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });

                // The interceptor and both SSL settings above must be set before build(); the
                // resulting client is fixed afterwards.
                client = okhttpBuilder.build();
            } catch (Exception e) {
                // A failure while setting up the SSL context, such as an unavailable "SSL"
                // protocol, is rethrown unchecked. Callers of getClient and getConnection
                // therefore see a RuntimeException.
                throw new RuntimeException(e);
            }
        } else {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();


            // Same header rules as the debug interceptor: the fixed headers always, and a token
            // header only for a non-empty token with a matching type.
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    // The request Retrofit built, before the headers below are added.
                    Request original = chain.request();

                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder()
                            .header(ApiInterface.KEY_CONTENT_TYPE, ApiInterface.VALUE_CONTENT_TYPE)
                            .header(ApiInterface.KEY_X_ACCESS_KEY, ApiInterface.VALUE_X_ACCESS_KEY)
                            .method(original.method(), original.body());

                    // Holds the request chosen by the token and type tests below.
                    Request request;
                    //ログイン時にtokenが保存されていたらつける
                    if (token != null && !token.isEmpty() && type == ApiInterface.TYPE_JWT_TOKEN) {
                        // Chosen only for a non-empty token whose type equals the JWT constant.
                        request = requestBuilder
                                .header(ApiInterface.KEY_JWT_HEADER_TOKEN, token)
                                .build();
                    } else if (token != null && !token.isEmpty() && type == ApiInterface.TYPE_FB_TOKEN) {
                        // Chosen only for a non-empty token whose type equals the Facebook
                        // constant.
                        request = requestBuilder
                                .header(ApiInterface.KEY_FB_HEADER_TOKEN, token)
                                .build();
                    } else {
                        // No token header is added for a null or empty token, or for a type that
                        // matches neither constant.
                        request = requestBuilder.build();
                    }

                    // Passes the rebuilt request on down the chain.
                    return chain.proceed(request);
                }
            });
            // Built only with the interceptor; every other setting keeps OkHttp's defaults.
            client = httpClient.build();
        }

        // Each call to this method returns a new client, so token changes made after this point
        // never reach it.
        return client;
    }

    /**
     * Builds a new client and connection on every call, reading the token from preferences at that
     * moment. connection() has already run on the returned object, so it can send requests
     * straight away.
     */
    public static RetrofitConnection getConnection(Context context) {
        return new RetrofitConnection(
                ApiInterface.API_END_POINT,
                GsonConverterFactory.create(),
                ApiInterface.class,
                getClient(context)).connection();
    }
}
