/*
 * Settings screen whose switches write straight to AppPreference. The notification switch also
 * schedules or cancels local reminders and registers or unregisters for push through a
 * NotificationRegister. That register is created on the first toggle and released in onDestroy.
 * Logout clears the stored user locally and hides its own button.
 */
package jp.co.evrerio.irodori.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import jp.co.evrerio.common.gcm.NotificationRegister;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.DialogHelper;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.UserStatus;
import jp.co.evrerio.irodori.network.RetrofitConnection;
import jp.co.evrerio.irodori.receiver.AlarmSender;

import retrofit2.Call;
import retrofit2.Response;

/**
 * App settings: notifications on or off, automatic sketch updates, and logout.
 */
public class AppSettingActivity extends AppCompatActivity {
    public static final String TAG = AppSettingActivity.class.getSimpleName();

    /**
     * Stays null until the notification switch is first toggled; it is reused for later toggles
     * and released in onDestroy.
     */
    private NotificationRegister gcmRegister;
    private Button logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);

        SwitchCompat notificationSwitch = (SwitchCompat) findViewById(R.id.setting_notification_switch);
        // The stored value is set before the listener is attached, so showing the screen fires no
        // registration or alarm change.
        notificationSwitch.setChecked(AppPreference.getReceiveNotification(this));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires only on a real change made after onCreate, and on every such change, so
                // toggling back and forth registers and unregisters each time.
                setReceiveNotification(isChecked);
            }
        });

        SwitchCompat autoUpdateSwitch = (SwitchCompat) findViewById(R.id.setting_auto_update_switch);
        autoUpdateSwitch.setChecked(AppPreference.getAutoUpdateSketches(this));
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the preference changes here; nothing is scheduled or downloaded.
                AppPreference.setAutoUpdateSketches(AppSettingActivity.this, isChecked);
            }
        });

        // Only a user holding an API token can log out.
        logoutButton = (Button) findViewById(R.id.setting_logout_button);
        // Hidden when the stored token is empty, which is the value logout writes, so a logged-out
        // user opening the screen sees no button.
        logoutButton.setVisibility(AppPreference.getAPIToken(this).isEmpty() ? View.GONE : View.VISIBLE);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.createSimpleDialogBuilder(AppSettingActivity.this, R.string.common_yes, R.string.common_cancel)
                        .content(R.string.setting_logout_confirm)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                logout();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Turning on schedules the reminders and registers for push, as the first-run choice does;
     * turning off cancels both.
     */
    private void setReceiveNotification(boolean receive) {
        AppPreference.setReceiveNotification(this, receive);
        // Created lazily here rather than in onCreate, so a user who never touches the switch
        // starts no push work.
        if (gcmRegister == null) {
            gcmRegister = new NotificationRegister(this);
        }
        if (receive) {
            // On: the reminder alarm is set first, then push registration is started.
            AlarmSender.setAlarm(this);
            gcmRegister.handleRegistration();
        } else {
            // Off: pending local notifications are cancelled and push is unregistered.
            AlarmSender.cancelLocalNotification(this);
            gcmRegister.handleUnregistration();
        }
    }

    /**
     * As MainActivity's forced logout: the request is sent with the current token, then the local
     * user id, status and token are cleared whatever the server answers.
     */
    private void logout() {
        // postLogout is asynchronous; the listener only logs, so nothing on screen depends on its
        // answer.
        RetrofitConnection.getConnection(this).postLogout(new RetrofitConnection.OnResponseListener() {
            @Override
            public void onAllFailure() {
                Log.d(TAG, "Failed to logout");
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "Succeeded to logout: " + response.isSuccessful());
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }
        });
        // These steps do not wait for the request, which was started first. User id 0, NO_LOGIN
        // and an empty token are the logged-out values other screens read.
        AppPreference.setUserId(this, 0);
        AppPreference.setUserLoggedIn(this, UserStatus.NO_LOGIN);
        AppPreference.setAPIToken(this, "");
        // Hidden at once so the user cannot log out twice; this does not wait for the server.
        logoutButton.setVisibility(View.GONE);
        // The application context lets the toast outlive this screen.
        new ToastPresenter(getApplicationContext()).showShortToast(getString(R.string.setting_logged_out));
    }

    @Override
    protected void onDestroy() {
        // Null when the switch was never toggled, so there is nothing to release.
        if (gcmRegister != null) {
            gcmRegister.onDestroy();
        }
        super.onDestroy();
    }
}
