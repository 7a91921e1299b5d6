/*
 * Drives the toolbar menu, the settings screen and leaving the app, with the stub server behind
 * them. withoutLogin() closes the first-run dialog without signing in. exitScreen() builds the
 * exit activity from the intent the home screen started. runPushService() replays the latest GCM
 * service request, and status() asks the server directly whether a token is still accepted. The
 * first test runs with the Japanese qualifier, where the contact entry shows; the other tests use
 * the default locale.
 */
package jp.co.evrerio.irodori.menu;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import jp.co.evrerio.common.gcm.NotificationReminderManager;
import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.AdDisplayActivity;
import jp.co.evrerio.irodori.activity.AppSettingActivity;
import jp.co.evrerio.irodori.activity.MenuWebViewActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.model.UserStatus;
import jp.co.evrerio.irodori.receiver.GCMCommentService;
import stubserver.StubServer;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar menu and the settings screen; leaving through the exit screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The application context, shared for resources, preferences and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "ja")
    public void menuOpensContactHelpStoreAndSettings() throws Exception {
        AppTestSupport.server();
        SelectCategoryActivity main = withoutLogin();
        main.findViewById(R.id.icon_menu).performClick();

        main.findViewById(R.id.notice_section).performClick();
        MenuWebViewActivity contact = next(main, MenuWebViewActivity.class);
        assertEquals(app.getString(R.string.notice_page_title), ((TextView) contact.findViewById(R.id.page_title)).getText().toString());
        WebView web = (WebView) contact.findViewById(R.id.web_view);
        // The contact page loads from the app's bundled assets.
        assertEquals("file:///android_asset/contact.html", shadowOf(web).getLastLoadedUrl());
        // The page's mail link opens the mail app with the device details.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:contact@company.example"));
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@company.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("APPVER: 1.0\n"));
        // Without a mail app on the device the link opens nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:contact@company.example"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        main.findViewById(R.id.help_section).performClick();
        MenuWebViewActivity help = next(main, MenuWebViewActivity.class);
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());

        main.findViewById(R.id.marketing_section).performClick();
        // The store entry opens the app's page on the Play Store by its package name.
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.evrerio.irodori", shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.setting_section).performClick();
        next(main, AppSettingActivity.class);
    }

    @Test
    public void settingsTurnNotificationsOffAndLogOut() throws Exception {
        StubServer server = AppTestSupport.server();
        AppTestSupport.register("hana@example.com", "secret12", "hana");
        SelectCategoryActivity main = AppTestSupport.login("hana@example.com", "secret12");
        // Accepting notifications on the first-run dialog sets off GCM registration, which
        // runPushService() then completes.
        dialog().findViewById(R.id.confirm_yes).performClick();
        String regId = runPushService();
        assertTrue(server.isPushRegistered(regId));
        // Read before logging out, and final so the anonymous Callable below can use it.
        final String token = AppPreference.getAPIToken(app);

        // Outside Japanese the menu offers only the store and the settings.
        assertEquals(View.GONE, main.findViewById(R.id.notice_section).getVisibility());
        main.findViewById(R.id.icon_menu).performClick();
        main.findViewById(R.id.setting_section).performClick();
        AppSettingActivity settings = next(main, AppSettingActivity.class);

        View notification = settings.findViewById(R.id.setting_notification_switch);
        // Turning the switch off cancels every alarm; the next push service run unregisters the id
        // from the server, and both preference stores turn false.
        notification.performClick();
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        runPushService();
        assertFalse(server.isPushRegistered(regId));
        assertFalse(NotificationReminderManager.getReceiveNotification(app));
        assertFalse(AppPreference.getReceiveNotification(app));

        settings.findViewById(R.id.setting_auto_update_switch).performClick();
        // One click turns auto update on, so it starts off.
        assertTrue(AppPreference.getAutoUpdateSketches(app));

        settings.findViewById(R.id.setting_logout_button).performClick();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The server answers 403 to the old token once the logout has gone through; the check is
        // polled because the logout completes later.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status(token) == 403;
            }
        });
        // After logout the token is stored as an empty string, the status is NO_LOGIN and the
        // logout button is hidden.
        assertEquals("", AppPreference.getAPIToken(app));
        assertEquals(UserStatus.NO_LOGIN, AppPreference.getUserStatus(app));
        assertEquals(View.GONE, settings.findViewById(R.id.setting_logout_button).getVisibility());
    }

    @Test
    public void backOnTheHomeTabLeavesThroughTheExitScreen() throws Exception {
        AppTestSupport.server();
        SelectCategoryActivity main = withoutLogin();

        // Cancel on the exit screen keeps the app open.
        Activity exit = exitScreen(main);
        ((MaterialDialog) dialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Runs the queued main-thread work so the click's finish takes effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exit.isFinishing());
        // Robolectric does not deliver activity results on its own, so the exit screen's result
        // code is handed to the home screen here. The cancel result leaves it open.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(exit).getResultCode(), null);
        assertFalse(main.isFinishing());

        exit = exitScreen(main);
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(exit).getResultCode());
        // RESULT_OK from the exit screen finishes the home screen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());

        // With the subscription the plain question is asked instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hogehoge", true).commit();
        main = Robolectric.buildActivity(SelectCategoryActivity.class).setup().get();
        main.onBackPressed();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }

    private SelectCategoryActivity withoutLogin() throws Exception {
        SelectCategoryActivity main = AppTestSupport.withoutAccount();
        // The first-run dialog's back icon closes it without signing in.
        dialog().findViewById(R.id.icon_back).performClick();
        return main;
    }

    private Activity exitScreen(SelectCategoryActivity main) {
        main.onBackPressed();
        // Peeked, not taken: the caller removes it with getNextStartedActivityForResult when it
        // delivers the result, so the next call sees the new request.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(AdDisplayActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent so the exit screen gets the same extras.
        return Robolectric.buildActivity(AdDisplayActivity.class, intent).setup().get();
    }

    /** Runs the push service on the last request GCM got, as GCM answers it; returns the id. */
    private String runPushService() {
        // Keeps the last matching start, so the newest GCM request wins; a GCMCommentService start
        // must already have happened.
        Intent request = null;
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (started.getComponent() != null && GCMCommentService.class.getName().equals(started.getComponent().getClassName())) {
                request = started;
            }
        }
        // A registration reply carries its own id; otherwise the id is read from what
        // NotificationRegister stored.
        String regId = request.hasExtra("registration_id") ? request.getStringExtra("registration_id")
                : jp.co.evrerio.common.gcm.NotificationRegister.getRegistrationID(app);
        // handleIntent runs the service's work on the test thread, and the idle then runs whatever
        // it posted to the main thread.
        Robolectric.buildIntentService(GCMCommentService.class, request).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return regId;
    }

    private static int status(String token) throws Exception {
        // Calls the account info endpoint with the token header and returns only the HTTP status.
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.SERVER_URL + "/v1/me/info").openConnection();
        c.setRequestProperty("X-HEADER-TOKEN", token);
        return c.getResponseCode();
    }
}
