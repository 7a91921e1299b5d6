/*
 * Handles email/password login, Facebook login, and using the app without logging in. The
 * FBLoginActivity base runs the requests through processLogin and reports back via onStartLogin,
 * onResponseLogin, onPostLogin and onLoginError, which enable or disable the login button and show
 * toasts. A LoginReceiver registered with the local broadcast manager closes this screen when the
 * done-login broadcast arrives, and onDestroy unregisters it. The param_from_main extra makes the
 * back button open the category screen instead of going back.
 */
package jp.co.evrerio.irodori.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.receiver.LoginReceiver;

public class LoginActivity extends FBLoginActivity implements View.OnClickListener {
  public static final String TAG = LoginActivity.class.getSimpleName();

  /**
   * Intent extra key; when true, the back button leads to SelectCategoryActivity.
   */
  public static final String ParamFromMain = "param_from_main";

  private EditText emailEditText;
  private EditText passwordEditText;
  private Button loginButton;
  private TextView forgotButton;
  private TextView registerButton;
  private LoginButton facebookLoginBtn;
  private Button withoutLoginButton;
  private ToastPresenter mToastPresenter;
  private boolean fromMain;
  private LoginReceiver loginReceiver;

  InputFilter filter = new InputFilter() {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
      // Every character of the inserted chunk must belong to this class, and one bad character
      // rejects the whole chunk; for example, pasting "ab#c" inserts nothing.
      String reg = "^[0-9a-zA-Z@¥.¥_¥¥-]+$";
      String text = source.toString();
      if (text.matches(reg)) {
        return source;
      } else {
        // A deletion passes an empty source, which fails the one-or-more match, and returning ""
        // still leaves the deletion as it was.
        return "";
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    loginReceiver = new LoginReceiver();
    loginReceiver.setLoginListener(new LoginReceiver.LoginListener() {
      @Override public void onDoneLogin() {
        finish();
      }
    });
    // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as the
    // activity.
    IntentFilter intentFilter = new IntentFilter(LoginReceiver.ActionDoneLogin);
    LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, intentFilter);

    fromMain = getIntent().getBooleanExtra(ParamFromMain, false);
    initiateViews();
  }

  private void initiateViews() {
    emailEditText = (EditText) findViewById(R.id.input_email);
    passwordEditText = (EditText) findViewById(R.id.input_password);
    loginButton = (Button) findViewById(R.id.login_button);
    forgotButton = (TextView) findViewById(R.id.forgot_password);
    registerButton = (TextView) findViewById(R.id.register_text_one);
    facebookLoginBtn = (LoginButton) findViewById(R.id.facebook_btn);
    withoutLoginButton = (Button) findViewById(R.id.use_app_without_logging);

    mToastPresenter = new ToastPresenter(getApplicationContext());
    // The filter applies only to the password field; the email field takes any input.
    passwordEditText.setFilters(new InputFilter[]{filter});

    loginButton.setOnClickListener(this);
    forgotButton.setOnClickListener(this);
    registerButton.setOnClickListener(this);
    withoutLoginButton.setOnClickListener(this);

    registerFacebookLoginButton(facebookLoginBtn);
  }

  private void login() {
    if (validate()) {
      String email = emailEditText.getText().toString().trim();
      String password = passwordEditText.getText().toString().trim();
      // The values are trimmed only here, while validate() checks the raw text, so surrounding
      // spaces count toward the length check but are not sent; false marks this as a non-Facebook
      // login.
      processLogin(false, email, password);
    }
  }

  @Override
  protected void onStartLogin() {
    // Disabled while the request runs; onPostLogin or onLoginError enables it again.
    loginButton.setEnabled(false);
  }

  @Override protected void onResponseLogin(boolean success, boolean isFacebook) {
    if (!success) {
      // Failure shows a different message depending on which login path was used.
      mToastPresenter.showShortToast(isFacebook ? getString(R.string.facebook_login_error) : getString(R.string.error_login_process));
    }
  }

  @Override protected void onPostLogin() {
    loginButton.setEnabled(true);
  }

  @Override protected void onLoginError(String error) {
    super.onLoginError(error);
    loginButton.setEnabled(true);
    mToastPresenter.showShortToast(error);
  }

  @Override
  public void onBackPressed() {
    // Opens the category screen and closes this one instead of going back to the previous screen.
    if (fromMain) {
      startActivity(new Intent(this, SelectCategoryActivity.class));
      finish();
    } else {
      super.onBackPressed();
    }
  }

  public boolean validate() {
    boolean valid = true;

    String email = emailEditText.getText().toString();
    String password = passwordEditText.getText().toString();

    // Both fields empty gets its own message; any other invalid case shares error_login_msg.
    if (email.isEmpty() && password.isEmpty()) {
      mToastPresenter.showShortToast(getString(R.string.error_enter_email_and_password_msg));
      valid = false;
    } else {
      if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        valid = false;
      }

      // For example, "abc" has length 3 and fails even with a valid email; the length check
      // already covers the empty case.
      if (password.isEmpty() || password.length() < 4) {
        valid = false;
      }
      if (!valid)
        mToastPresenter.showShortToast(getString(R.string.error_login_msg));
    }

    return valid;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.login_button: {
        login();
        break;
      }
      case R.id.forgot_password: {
        Intent intent = new Intent(LoginActivity.this, LoginHelpActivity.class);
        startActivity(intent);
        break;
      }
      case R.id.register_text_one: {
        Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
        startActivity(intent);
        break;
      }
      case R.id.use_app_without_logging: {
        // Marks the login step as done and passes an empty API token; finish() keeps this screen
        // out of the back stack.
        AppPreference.doneLoginProcess(this);
        Intent intent = new Intent(LoginActivity.this, SelectCategoryActivity.class);
        intent.putExtra(Constants.API_TOKEN, "");
        startActivity(intent);
        finish();
      }
      break;
    }
  }

  @Override public void onDestroy() {
    // Unregisters the receiver registered in onCreate, so no done-login broadcast reaches a
    // destroyed activity.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    super.onDestroy();
  }
}
