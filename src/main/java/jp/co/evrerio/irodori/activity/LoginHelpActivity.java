/*
 * Lets a user ask for a password-reset mail or sign in with Facebook instead. The send button
 * first runs validate on the typed address, and only a valid one is packed with the stored
 * platform index into a PasswordResetRequest. That request is posted through a Retrofit connection
 * built with the no-auth client. A modal progress dialog blocks input until a response or total
 * failure dismisses it. Facebook sign-in is wired through the inherited
 * registerFacebookLoginButton, and the parent reports the outcome through onResponseLogin,
 * onPostLogin and onLoginError.
 */
package jp.co.evrerio.irodori.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.widget.LoginButton;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.retrofit.PasswordResetRequest;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.RetrofitConnection;
import jp.co.evrerio.irodori.receiver.LoginReceiver;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Serves as its own click listener for both the send button and the back link, told apart by view
 * id in onClick.
 */
public class LoginHelpActivity extends FBLoginActivity implements View.OnClickListener {

    private EditText userEmail;
    private Button sendLinkButton;
    private LoginButton facebookLoginBtn;
    private TextView backToLoginPage;
    /**
     * A new dialog is created on each valid send, and the response callbacks dismiss whichever
     * dialog this field holds when they run.
     */
    private ProgressDialog resetProgressDialog;
    private ToastPresenter mToastPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_login_info_activity);
        userEmail = (EditText) findViewById(R.id.input_recover_email);
        sendLinkButton = (Button) findViewById(R.id.send_login_link_button);
        facebookLoginBtn = (LoginButton) findViewById(R.id.facebook_btn);
        backToLoginPage = (TextView) findViewById(R.id.move_back_to_login);

        sendLinkButton.setOnClickListener(this);
        backToLoginPage.setOnClickListener(this);

        mToastPresenter = new ToastPresenter(getApplicationContext());

        // Hands the Facebook button to the parent activity, which runs the login flow and answers
        // through the overridden hooks below.
        registerFacebookLoginButton(facebookLoginBtn);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_login_link_button:
                if (validate()) {
                    // Non-cancelable, so the back key cannot close it and the user cannot start a
                    // second request while one is in flight; only the callbacks below close it.
                    resetProgressDialog = new ProgressDialog(LoginHelpActivity.this);
                    resetProgressDialog.setCancelable(false);
                    resetProgressDialog.setIndeterminate(true);
                    resetProgressDialog.setMessage(getString(R.string.message_sending_email));
                    resetProgressDialog.show();
                    PasswordResetRequest resetRequest = new PasswordResetRequest();
                    resetRequest.setMailaddress(userEmail.getText().toString());
                    // The platform index comes from the app preferences, not from anything on this
                    // screen.
                    resetRequest.setPlatform(AppPreference.getAppPlatform().getIndex());
                    // A slash is appended to the server URL because Retrofit requires a base URL
                    // that ends in one.
                    new RetrofitConnection(
                            BuildConfig.SERVER_URL + "/",
                            GsonConverterFactory.create(),
                            ApiInterface.class,
                            RetrofitConnection.getNoAuthClient()
                    )
                    .connection()
                    .postPasswordReset(resetRequest, new RetrofitConnection.OnResponseListener() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            // Any response counts here whatever its status code, so the dialog
                            // closes and the sent message shows.
                            resetProgressDialog.dismiss();
                            mToastPresenter.showShortToast(getString(R.string.message_login_recovery_link_send));
                        }

                        @Override
                        public void onFailure(Call call, Throwable t) {

                        }

                        @Override
                        public void onAllFailure() {
                            resetProgressDialog.dismiss();
                            mToastPresenter.showShortToast(getString(R.string.network_error_message));
                        }
                    });
                }
                break;
            case R.id.move_back_to_login:
                // Closing this activity returns to the previous screen in the back stack.
                finish();
                break;
        }
    }

    /**
     * Returns true only for a non-empty string that matches the platform email pattern; otherwise
     * it shows one toast and returns false, so for example "user@" fails the pattern and nothing
     * is sent.
     */
    public boolean validate() {
        boolean valid = true;
        String email = userEmail.getText().toString();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            valid = false;
        }

        if (!valid) {
            mToastPresenter.showShortToast(getString(R.string.error_enter_email_msg));
        }
        return valid;
    }

    @Override
    protected void onResponseLogin(boolean success, boolean facebook) {
        if(!success){
            Toast.makeText(this, getString(R.string.string_error_facebook_account), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPostLogin() {
        // Sends the done-login action through the local broadcast manager, so only receivers
        // registered for it in this process react.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LoginReceiver.ActionDoneLogin));
    }

    @Override
    protected void onLoginError(String msg) {
        // Shows the parent's message unchanged.
        mToastPresenter.showShortToast(msg);
    }
}
