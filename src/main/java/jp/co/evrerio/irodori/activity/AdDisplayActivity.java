package jp.co.evrerio.irodori.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.DialogHelper;

/**
 * Exit screen, shown instead of the plain exit confirmation while no subscription is active. It
 * asks whether to quit; RESULT_OK tells the caller to close the app. No interstitial is shown.
 */
public class AdDisplayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String message = getString(R.string.confirm_app_finish);
        String appName = getString(R.string.app_name);
        DialogHelper.createSimpleDialogBuilder(this, R.string.common_yes, R.string.common_cancel)
                .content(String.format(Locale.JAPANESE, message, appName))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        setResult(RESULT_OK);
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
