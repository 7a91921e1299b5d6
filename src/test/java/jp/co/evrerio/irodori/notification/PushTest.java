/*
 * Drives the app's push handling under Robolectric. A logged-in user's GCM registration is run
 * through GCMCommentService and checked at the stub server. Pushes are then broadcast as GCM sends
 * them, and the notice they post is read back. The helpers form one path: deliver cancels every
 * notice, broadcasts the RECEIVE intent, idles the main looper, then runs the newest started
 * service on the spot; push reads the notice posted under the app_name id. Because deliver clears
 * notices first, a null from push means that delivery posted nothing. A fourth test checks that
 * WebAPI sends a JSON post body as UTF-8.
 */
package jp.co.evrerio.irodori.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.concurrent.Callable;

import jp.co.evrerio.common.gcm.GCMIntentService;
import jp.co.evrerio.common.gcm.NotificationReminderManager;
import jp.co.evrerio.common.gcm.WebAPI;
import jp.co.evrerio.common.gcm.activity.OpeningActivity;
import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.receiver.GCMCommentService;
import stubserver.StubServer;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push registration id reaches the server; a comment push shows a notice that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow keeps every notice posted through manager, so the tests can read one back by its
     * id after a delivery.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void registrationReachesTheServerAndACommentPushOpensTheApp() throws Exception {
        final StubServer server = AppTestSupport.server();
        AppTestSupport.register("hana@example.com", "secret12", "hana");
        SelectCategoryActivity main = AppTestSupport.login("hana@example.com", "secret12");
        dialog().findViewById(R.id.confirm_yes).performClick();

        // The push service answers the registration as GCM does.
        Intent registration = null;
        // Keeps the last matching intent, so the newest start of GCMCommentService is the one run;
        // if none matches, registration stays null and the test fails when it is used below.
        for (Intent started : shadowOf(main).getAllStartedServices()) {
            if (GCMCommentService.class.getName().equals(started.getComponent().getClassName())) {
                registration = started;
            }
        }
        runService(registration);
        final String regId = registration.getStringExtra("registration_id");
        // The stub must know the registration id, and the account's device token must become that
        // same id; the token is polled with waitUntil because it need not be stored yet when the
        // service returns.
        assertTrue(server.isPushRegistered(regId));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return regId.equals(server.deviceToken("hana@example.com"));
            }
        });

        // The user extra is the logged-in user's own id as a string; the third test shows that a
        // comment push naming another user posts nothing.
        String text = push("comment", "taro", String.valueOf(AppPreference.getUserId(app)), "new comment");
        assertEquals(app.getString(R.string.push_notif_comment, "taro"), text);
        Notification notice = notifications.getNotification(R.string.app_name);
        // Tapping the notice must start OpeningActivity with REMINDER true; the false default
        // makes a missing extra fail the check.
        assertEquals(OpeningActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notice.contentIntent).getSavedIntent().getBooleanExtra(GCMIntentService.REMINDER, false));
    }

    @Test
    public void theNoticeOfDeletedMessagesOpensTheAppFromANotification() {
        // A deleted_messages push carries no type, name or user, yet it still posts a notice whose
        // intent has the REMINDER flag.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        Notification notice = notifications.getNotification(R.string.app_name);
        assertTrue(shadowOf(notice.contentIntent).getSavedIntent().getBooleanExtra(GCMIntentService.REMINDER, false));
    }

    @Test
    public void onlyPushesForTheLoggedInUserAreShown() throws Exception {
        // User 7 is logged in and receiving is on, so the cases below differ only in the push's
        // extras.
        AppPreference.setUserId(app, 7);
        NotificationReminderManager.setReceiveNotification(app, true);
        // A comment for user 8 posts nothing, and so does one whose user is not a number.
        assertNull(push("comment", "taro", "8", "new comment"));
        assertNull(push("comment", "taro", "seven", "new comment"));
        // An info push for user 7 shows its message, and so does a comment with no user at all.
        assertEquals("news", push("info", null, "7", "news"));
        assertEquals("news", push("comment", null, null, "news"));

        // With receiving off, even a comment for the logged-in user posts nothing.
        NotificationReminderManager.setReceiveNotification(app, false);
        assertNull(push("comment", "taro", "7", "new comment"));
    }

    @Test
    public void aJsonBodyIsSentAsUtf8() throws Exception {
        // A one-slot array lets the local class hand the captured entity back, since it can only
        // read effectively final locals.
        final HttpEntity[] sent = new HttpEntity[1];
        // Overriding send captures the request instead of sending it, and doInBackground is called
        // directly on the test thread.
        class Post extends WebAPI {
            Post() {
                super(app, BuildConfig.SERVER_URL);
            }

            @Override
            protected byte[] doInBackground(Void... none) {
                return sendForPost(new HashMap<String, String>(), "{\"name\":\"花子\"}");
            }

            @Override
            protected byte[] send(HttpUriRequest request) {
                sent[0] = ((HttpPost) request).getEntity();
                return null;
            }
        }
        new Post().doInBackground();
        // The body holds non-ASCII characters and is decoded as UTF-8, so a body written in any
        // other charset would not compare equal.
        assertEquals("{\"name\":\"花子\"}", EntityUtils.toString(sent[0], "UTF-8"));
    }

    /** Delivers a push as GCM does and returns the text of the notice it shows, or null. */
    private String push(String type, String name, String user, String message) {
        // Null name or user extras are put as null; the third test relies on this for a comment
        // with no target.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("type", type).putExtra("name", name).putExtra("user", user)
                .putExtra("title", "irodori").putExtra("message", message));
        Notification notice = notifications.getNotification(R.string.app_name);
        // Null when no notice is posted under the app_name id, since deliver cancelled all notices
        // first.
        return notice == null ? null : shadowOf(notice).getContentText().toString();
    }

    private void deliver(Intent push) {
        // Cancelling first keeps a notice from an earlier step from being read as this delivery's.
        manager.cancelAll();
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<Intent> all = shadowOf(app).getAllStartedServices();
        // getAllStartedServices holds every start so far, so only the last one is taken; it must
        // be GCMCommentService, and an empty list throws.
        Intent started = all.get(all.size() - 1);
        assertEquals(GCMCommentService.class.getName(), started.getComponent().getClassName());
        runService(started);
    }

    private static void runService(Intent intent) {
        // Runs the IntentService's handling on the calling thread, then idles the main looper so
        // that work it posted there, such as notices, is done before the assertions.
        Robolectric.buildIntentService(GCMCommentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
