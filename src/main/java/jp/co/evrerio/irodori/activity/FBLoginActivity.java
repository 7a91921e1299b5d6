/*
 * Signs a user in with either an email address and password or a Facebook account, then records
 * the login and hands control on. A Facebook login is a chain of asynchronous callbacks. The SDK
 * result reaches callback through callbackManager, and a Graph request fetches the Facebook id.
 * registerFBUser then registers the token with the app server, and only a successful registration
 * leads to processLogin with that id and token. processLogin posts the credentials with the device
 * id and platform, saves the login state on success, and either broadcasts the result or opens
 * category selection. Subclasses follow the flow through four empty hooks and start the Facebook
 * path by passing their button to registerFacebookLoginButton.
 */
package jp.co.evrerio.irodori.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.IOException;
import java.util.HashMap;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.DialogHelper;
import jp.co.evrerio.irodori.helper.Installation;
import jp.co.evrerio.irodori.model.UserStatus;
import jp.co.evrerio.irodori.model.retrofit.Login;
import jp.co.evrerio.irodori.model.retrofit.RegisterRequestFb;
import jp.co.evrerio.irodori.model.retrofit.User;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class FBLoginActivity extends AppCompatActivity {
    /**
     * Set in onSuccess and read again by registerFBUser's caller and by loginFB, so both server
     * calls use the same Facebook token.
     */
    protected AccessToken accessToken;
    /**
     * Created in onCreate; onActivityResult forwards every result to it so the SDK can deliver the
     * login outcome to callback.
     */
    protected CallbackManager callbackManager;
    /**
     * One non-cancelable dialog reused for both the registering and the authenticating messages.
     */
    protected ProgressDialog progressDialog;
    protected Handler progressHandler = new Handler();
    /**
     * Read by runProgress when it runs, so showProgressDialog must set it before posting.
     */
    protected String progressMessage = "";
    /**
     * Raised by a Facebook success and consumed once by onResume, which then shows the registering
     * message.
     */
    private boolean registerByFacebook = false;
    /**
     * Facebook user id from the Graph response, sent later as fb_id.
     */
    protected String fbId;
    public static final String TAG = FBLoginActivity.class.getSimpleName();
    /**
     * Chooses what a successful login does: broadcast and return a result to the caller, or open
     * SelectCategoryActivity.
     */
    protected boolean broadcastFlag = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false when the extra is absent.
            broadcastFlag = intent.getBooleanExtra(BROADCAST_FLAG, false);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login screen's result would never reach callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (registerByFacebook) {
            // Cleared first so the dialog appears only once per Facebook success, not on every
            // later resume.
            registerByFacebook = false;
            showProgressDialog(getString(R.string.string_user_registering));
        }
    }

    /**
     * Binds the shared callback to a subclass's button; Facebook logins started from that button
     * report to callback.
     */
    protected void registerFacebookLoginButton(LoginButton loginButton) {
        loginButton.registerCallback(callbackManager, callback);
    }

    protected FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(TAG, "onSuccess");

            // Kept in the field because the Graph callback and loginFB both need it later.
            accessToken = loginResult.getAccessToken();

            registerByFacebook = true;

            // The Graph "me" request runs asynchronously; its onCompleted continues the flow with
            // registration.
            GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            // The Graph API returns no object when the request failed
                            if (object == null) {
                                dismissProgressDialog();
                                handleFailureFBRegistration();
                                return;
                            }
                            try {
                                Log.d(TAG, "GraphRequest onComplete: " + object.toString());
                                // getString throws JSONException when "id" is absent, which lands
                                // in the catch below.
                                fbId = object.getString("id");
                                // Registration on the app server must succeed before loginFB is
                                // attempted.
                                registerFBUser(accessToken.getToken());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dismissProgressDialog();
                                handleFailureFBRegistration();
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            // Of the requested profile fields, only id is read here.
            parameters.putString("fields", "id,name,gender,birthday");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {
            // A cancelled Facebook login only logs.
            Log.d(TAG, "onCancel");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, "onError");
            // dismissProgressDialog checks isShowing, so it does nothing when no dialog is up.
            dismissProgressDialog();
            handleFailureFBRegistration();
        }
    };

    /**
     * Builds a RegisterRequestFb holding the Facebook token, the installation's device id and the
     * platform index, and posts it without authentication. A 2xx response continues to loginFB.
     * Unauthenticated, client, server and all-failure outcomes show the registration-failed
     * dialog, while a network error goes to the onLoginError hook.
     */
    private void registerFBUser(String accessToken) {
        RegisterRequestFb registerRequest = new RegisterRequestFb();
        User user = new User();
        user.setFbToken(accessToken);
        user.setDevice_id(Installation.id(this));
        user.setPlatform(AppPreference.getAppPlatform().getIndex());
        registerRequest.setUser(user);

        // Retrofit requires a base URL ending in "/", hence the appended slash.
        new RetrofitConnection(
                BuildConfig.SERVER_URL + "/",
                GsonConverterFactory.create(),
                ApiInterface.class,
                RetrofitConnection.getNoAuthClient())
                .connection()
                .postFBRegister(registerRequest, new RetrofitConnection.OnResponseDetailListener() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        dismissProgressDialog();

                        // isSuccessful covers HTTP 200 to 299; any other code counts as a failed
                        // registration.
                        if (response.isSuccessful()) {
                            loginFB();
                        } else {
                            handleFailureRegisterFBOnMyServer();
                        }
                    }

                    @Override
                    public void unauthenticated(Call call, Response response) {
                        dismissProgressDialog();

                        handleFailureRegisterFBOnMyServer();
                    }

                    @Override
                    public void clientError(Call call, Response response, String message) {
                        dismissProgressDialog();

                        handleFailureRegisterFBOnMyServer();
                    }

                    @Override
                    public void serverError(Call call, Response response) {
                        dismissProgressDialog();

                        handleFailureRegisterFBOnMyServer();
                    }

                    @Override
                    public void networkError(Call call, IOException e) {
                        onLoginError(getString(R.string.network_error_message));
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        // Only logs the throwable's message.
                        Log.d(TAG, "register : " + t.getMessage());
                    }

                    @Override
                    public void onAllFailure() {
                        Log.d(TAG, "register : Failed");

                        dismissProgressDialog();

                        handleFailureRegisterFBOnMyServer();
                    }
                });
    }

    private void loginFB() {
        // Logs in with the stored fbId and token, which processLogin sends under the fb_id and
        // fb_token keys.
        processLogin(true, fbId, accessToken.getToken());
    }

    protected void processLogin(final boolean facebook, String emailOrFBId, String passwordOrToken) {
        // Runs the subclass hook before the authenticating dialog is shown.
        onStartLogin();

        showProgressDialog(getString(R.string.string_account_authenticating));

        HashMap<String, String> data = new HashMap<>();

        if (!facebook) {
            data.put("mailaddress", emailOrFBId);
            data.put("password", passwordOrToken);
        } else {
            data.put("fb_id", emailOrFBId);
            data.put("fb_token", passwordOrToken);
        }

        data.put("device_id", Installation.id(this));
        // The map holds only strings, so the platform index is converted by concatenating it with
        // "".
        data.put("platform", "" + AppPreference.getAppPlatform().getIndex());

        new RetrofitConnection(
                BuildConfig.SERVER_URL + "/",
                GsonConverterFactory.create(),
                ApiInterface.class,
                RetrofitConnection.getNoAuthClient())
                .connection()
                .postLogin(data, new RetrofitConnection.OnResponseDetailListener() {
                    @Override
                    public void unauthenticated(Call call, Response response) {
                        Log.d(TAG, "login failed: unauthenticated");

                        dismissProgressDialog();
                        // getErrorMessageOnLoginError returns the Facebook-specific message when
                        // facebook is true.
                        onLoginError(getErrorMessageOnLoginError(facebook, R.string.error_login_process, R.string.facebook_login_error));
                    }

                    @Override
                    public void clientError(Call call, Response response, String message) {
                        Log.d(TAG, "login failed: clientError");

                        dismissProgressDialog();
                        onLoginError(getErrorMessageOnLoginError(facebook, R.string.error_login_process, R.string.facebook_login_error));
                    }

                    @Override
                    public void serverError(Call call, Response response) {
                        Log.d(TAG, "login failed: serverError");

                        dismissProgressDialog();
                        onLoginError(getErrorMessageOnLoginError(facebook, R.string.post_network_error, R.string.failed_to_register_fb_user));
                    }

                    @Override
                    public void networkError(Call call, IOException e) {
                        Log.d(TAG, "login failed: networkError");
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "Login Successful.");

                            dismissProgressDialog();

                            String token;
                            // A Facebook login passes its Facebook access token on as the token,
                            // while an email login takes the JWT from the response header named by
                            // KEY_JWT_HEADER_TOKEN.
                            if (facebook) {
                                token = passwordOrToken;
                            } else {
                                token = response.headers().get(ApiInterface.KEY_JWT_HEADER_TOKEN);
                            }

                            Log.d(TAG, "TOKEN: [hidden]");

                            Login login = (Login) response.body();
                            // Login type is stored as 1 for Facebook and 0 for email.
                            AppPreference.setLoginType(FBLoginActivity.this, facebook ? 1 : 0);
                            AppPreference.doneLoginProcess(FBLoginActivity.this);
                            AppPreference.setUserLoggedIn(FBLoginActivity.this, UserStatus.RESTRICTED);

                            // In broadcast mode, the token and user id go out locally as
                            // ACTION_LOGIN, and the caller receives RESULT_OK with finish_flag
                            // before this activity finishes. Otherwise the same extras start
                            // SelectCategoryActivity.
                            if (broadcastFlag) {
                                Intent intent = new Intent(MainActivity.ACTION_LOGIN);
                                intent.putExtra(MainActivity.KEY_TOKEN, token);
                                intent.putExtra(MainActivity.KEY_USER_ID, login.getUserId());
                                LocalBroadcastManager.getInstance(FBLoginActivity.this).sendBroadcast(intent);

                                Intent data = new Intent();
                                data.putExtra("finish_flag", true);
                                setResult(RESULT_OK, data);

                                finish();
                            } else {
                                Intent intent = new Intent(FBLoginActivity.this, SelectCategoryActivity.class);
                                intent.putExtra(MainActivity.KEY_TOKEN, token);
                                intent.putExtra(MainActivity.KEY_USER_ID, login.getUserId());
                                startActivity(intent);
                            }
                        } else {
                            Log.d(TAG, "Login failed.");

                            dismissProgressDialog();
                            onLoginError(getErrorMessageOnLoginError(facebook, R.string.error_login_process, R.string.failed_to_register_fb_user));
                        }

                        // Both hooks run after success and failure alike; onResponseLogin is told
                        // the outcome.
                        onResponseLogin(response.isSuccessful(), facebook);

                        onPostLogin();

                        // A successful login finishes the activity only after both hooks have run.
                        if (response.isSuccessful()) {
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onAllFailure() {
                        dismissProgressDialog();

                        onLoginError(getErrorMessageOnLoginError(facebook, R.string.post_network_error, R.string.failed_to_register_fb_user));
                    }
                });
    }

    /**
     * Empty subclass hooks: login start, server response, end of handling, and error message
     * display.
     */
    protected void onStartLogin() {
    }

    protected void onResponseLogin(boolean successful, boolean facebook) {
    }

    protected void onPostLogin() {
    }

    protected void onLoginError(String message) {
    }

    /**
     * Example: with facebookLogin true, error_login_process and facebook_login_error as arguments
     * return the facebook_login_error string.
     */
    private String getErrorMessageOnLoginError(boolean facebookLogin, int normalLoginErrorId, int fbLoginErrorId) {
        return facebookLogin ? getString(fbLoginErrorId) : getString(normalLoginErrorId);
    }

    private void handleFailureFBRegistration() {
        // Used for failures before the app server is reached, such as SDK errors or a missing
        // Graph object.
        Toast.makeText(this, getString(R.string.string_error_facebook_account), Toast.LENGTH_SHORT).show();
    }

    private void handleFailureRegisterFBOnMyServer() {
        // Used when the app server rejects or fails the Facebook registration.
        DialogHelper.createSimpleDialogBuilder(this, R.string.common_close)
                .content(R.string.failed_to_register_fb_user).show();
    }

    protected void showProgressDialog(String message) {
        // The message is stored before posting, so a second call before runProgress runs replaces
        // it.
        progressMessage = message;
        // Showing is posted through progressHandler rather than done inline.
        progressHandler.post(runProgress);
    }

    protected void dismissProgressDialog() {
        // Guard so repeated dismiss calls from several callbacks are harmless.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected Runnable runProgress = new Runnable() {
        @Override
        public void run() {
            // Indeterminate mode shows a spinner with no progress value.
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(progressMessage);
            progressDialog.show();
        }
    };

    /**
     * Intent extra key for the boolean read in onCreate into broadcastFlag.
     */
    public static final String BROADCAST_FLAG = "broadcast_flag";
}
