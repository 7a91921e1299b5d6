/*
 * Lets the user change their password from three fields: the current password, the new one and a
 * confirmation. A shared input filter limits which characters can be typed, and each field's text
 * watcher enables the update button and its frame only while all three fields hold at least four
 * characters. Tapping update checks that the new password and the confirmation match, then shows a
 * blocking progress dialog and posts the current and new passwords through RetrofitConnection. The
 * response callbacks dismiss the dialog and restore the button, then either close the screen on
 * success or show a failure toast.
 */
package jp.co.evrerio.irodori.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.network.RetrofitConnection;

import retrofit2.Call;
import retrofit2.Response;

/**
 * パスワード再設定画面のクラスです。
 */
public class ResettingPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Keys of the body map built in settingPassword; only the current and new passwords are sent,
     * never the confirmation.
     */
    private final static String CURRENT_PASSWORD = "currentPassword";  //API共通【現在のパスワード】
    private final static String NEW_PASSWORD = "newPassword";  //API共通【新しいパスワード】

    /**
     * Current, new and confirmation inputs; each field's watcher reads the other two, so all three
     * must be bound before any text changes.
     */
    private EditText mBeforePassword, mNewPassword, mConfirmPassword;
    /**
     * Kept enabled in step with mUpdateBtnFrame, because either view's click submits.
     */
    private ImageView mUpdateBtn;  //更新ボタン
    private LinearLayout mUpdateBtnFrame;

    /**
     * Created anew on each valid submit in onClick and dismissed in onResponse or onAllFailure; it
     * is not cancelable, so the user waits for the request.
     */
    private ProgressDialog progressDialog;  //プログレスダイアログ
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            String regex = "^[0-9a-zA-Z@\u00a5.\u00a5_\u00a5\u00a5-]+$";

            // The whole inserted chunk is tested, so pasting "ab#c" inserts nothing at all rather
            // than dropping only '#'. A deletion arrives as an empty source, which fails the '+'
            // match, but returning "" still removes the range.
            if (!source.toString().matches(regex)) {
                return "";
            }
            // Returning the source unchanged accepts the input as typed.
            return source;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetting_password);

        initView();
    }

    /**
     * 各viewの初期化を行います。
     */
    private void initView() {
        // Viewにlistenerをセット
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.close_btn_frame).setOnClickListener(this);
        mUpdateBtn = (ImageView) findViewById(R.id.update_btn);
        mUpdateBtnFrame = (LinearLayout) findViewById(R.id.update_btn_frame);
        // Starts disabled because all three fields start empty; the watchers below enable it
        // later.
        mUpdateBtn.setEnabled(false);
        mUpdateBtnFrame.setEnabled(false);
        mUpdateBtn.setOnClickListener(this);
        mUpdateBtnFrame.setOnClickListener(this);

        mBeforePassword = (EditText) findViewById(R.id.before_password);
        mNewPassword = (EditText) findViewById(R.id.new_password);
        mConfirmPassword = (EditText) findViewById(R.id.confirm_password);

        // One filter instance is shared by all three fields; it keeps no state between calls.
        mBeforePassword.setFilters(new InputFilter[]{filter});
        mNewPassword.setFilters(new InputFilter[]{filter});
        mConfirmPassword.setFilters(new InputFilter[]{filter});
        // The three watchers apply the same rule, each taking its own field from s (the text after
        // the change) and reading the other two from their EditTexts.
        mBeforePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newPassword = mNewPassword.getText().toString().trim();
                String confirmPassword = mConfirmPassword.getText().toString().trim();

                // Example: current "abcd", new "abcde", confirmation "abcde" passes all three
                // checks and enables the button; shortening any field to "abc" falls through and
                // disables it.
                if (!s.toString().trim().isEmpty() && s.toString().length() >= 4) {
                    if (!newPassword.isEmpty() && newPassword.length() >= 4) {
                        if (!confirmPassword.isEmpty() && confirmPassword.length() >= 4) {
                            mUpdateBtn.setEnabled(true);
                            mUpdateBtnFrame.setEnabled(true);
                            return;
                        }
                    }
                }
                // Reached when any field is empty or shorter than four characters.
                mUpdateBtn.setEnabled(false);
                mUpdateBtnFrame.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String beforePassword = mBeforePassword.getText().toString().trim();
                String confirmPassword = mConfirmPassword.getText().toString().trim();

                if (!s.toString().trim().isEmpty() && s.toString().length() >= 4) {
                    if (!beforePassword.isEmpty() && beforePassword.length() >= 4) {
                        if (!confirmPassword.isEmpty() && confirmPassword.length() >= 4) {
                            mUpdateBtn.setEnabled(true);
                            mUpdateBtnFrame.setEnabled(true);
                            return;
                        }
                    }
                }
                mUpdateBtn.setEnabled(false);
                mUpdateBtnFrame.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String beforePassword = mBeforePassword.getText().toString().trim();
                String newPassword = mNewPassword.getText().toString().trim();

                if (!s.toString().trim().isEmpty() && s.toString().length() >= 4) {
                    if (!beforePassword.isEmpty() && beforePassword.length() >= 4) {
                        if (!newPassword.isEmpty() && newPassword.length() >= 4) {
                            mUpdateBtn.setEnabled(true);
                            mUpdateBtnFrame.setEnabled(true);
                            return;
                        }
                    }
                }
                mUpdateBtn.setEnabled(false);
                mUpdateBtnFrame.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations suppresses the closing transition; finishing from the
        // success callback goes through this too.
        overridePendingTransition(0, 0);
    }

    /**
     * View へのclick listener
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn_frame:
            case R.id.close_btn:
                onBackPressed();
                break;
            case R.id.update_btn_frame:
            case R.id.update_btn:
                // Disabled first so a second tap cannot send a duplicate request while this one is
                // in flight.
                mUpdateBtn.setEnabled(false);
                mUpdateBtnFrame.setEnabled(false);
                String newPassword = mNewPassword.getText().toString().trim();
                String confirmPassword = mConfirmPassword.getText().toString().trim();
                // Both values are trimmed before comparing. On a mismatch the button is re-enabled
                // and no request is sent.
                if (!newPassword.equals(confirmPassword)) {
                    Toast.makeText(this, getString(R.string.password_setting_mismatch), Toast.LENGTH_SHORT).show();
                    mUpdateBtn.setEnabled(true);
                    mUpdateBtnFrame.setEnabled(true);
                    break;
                }
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.profile_update_status));
                progressDialog.show();
                //パスワード更新
                settingPassword();
                break;
            default:
                break;
        }
    }

    /**
     * パスワードを更新します。
     */
    private void settingPassword() {
        // Built from trimmed text; onClick has already checked that the confirmation equals the
        // new password.
        HashMap<String, String> passwordData = new HashMap<>();
        passwordData.put(CURRENT_PASSWORD, mBeforePassword.getText().toString().trim());
        passwordData.put(NEW_PASSWORD, mNewPassword.getText().toString().trim());

        RetrofitConnection.getConnection(this).postPassword(passwordData, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                // Every path that ends the request must dismiss the dialog, since it cannot be
                // cancelled by the user.
                progressDialog.dismiss();
                mUpdateBtn.setEnabled(true);
                mUpdateBtnFrame.setEnabled(true);
                if (response.isSuccessful()) {
                    Toast.makeText(ResettingPasswordActivity.this, getString(R.string.password_change_success), Toast.LENGTH_SHORT).show();
                    // The screen closes only on a successful response; on a failure it stays open
                    // with the fields kept, so the user can retry.
                    finish();
                } else {
                    Toast.makeText(ResettingPasswordActivity.this, getString(R.string.password_setting_failure), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                // Restores the same state as the failed-response branch of onResponse.
                progressDialog.dismiss();
                mUpdateBtn.setEnabled(true);
                mUpdateBtnFrame.setEnabled(true);
                Toast.makeText(ResettingPasswordActivity.this, getString(R.string.password_setting_failure), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
