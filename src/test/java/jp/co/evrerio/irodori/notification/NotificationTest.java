/*
 * Covers the local reminder notifications. Answering the first-run dialog arms alarms or none,
 * with each trigger time stored in preferences under the alarm's code. Firing an alarm posts a
 * notice that reopens the app, and the boot broadcast rearms every alarm from the stored times.
 * The last test sends codes straight to LocalNotificationReceiver and checks which notices each
 * later one clears. The helpers find an alarm by its code, fire a code and list the active notice
 * ids.
 */
package jp.co.evrerio.irodori.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.AppSplashActivity;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.receiver.AlarmSender;
import jp.co.evrerio.irodori.receiver.LocalNotificationReceiver;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.server;
import static jp.co.evrerio.irodori.AppTestSupport.withoutAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run notification choice, the local reminders and their re-arming at boot. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadows are taken per test instance, and JUnit builds a new instance for each test.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void yesArmsRemindersThatOpenTheAppAndBootRearmsThem() throws Exception {
        server();
        withoutAccount();
        dialog().findViewById(R.id.confirm_yes).performClick();
        assertTrue(AppPreference.getReceiveNotification(app));
        assertTrue(AppPreference.getCheckedNotificationSetting(app));

        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        // Every armed alarm fires at the time stored for its code, and those stored times are what
        // the boot broadcast uses later.
        assertTrue(armed.size() >= 3);
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
            int code = shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmSender.KEY_LOCAL_NOTIFICATION, 0);
            assertEquals(AppPreference.getLong(app, AlarmSender.KEY_LOCAL_NOTIFICATION + code), alarm.triggerAtTime);
        }

        // The one-day reminder fires: its notice opens the app from the start.
        alarms.fireAlarm(alarmFor(1001));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = notifications.getNotification(1001);
        assertTrue(Arrays.asList(app.getString(R.string.after_one_day_message_one), app.getString(R.string.after_one_day_message_two))
                .contains(shadowOf(notice).getContentText().toString()));
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(AppSplashActivity.class.getName(), open.getComponent().getClassName());
        // Exactly these two flags, so the app starts over on a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags());

        // A reboot drops every alarm; the boot broadcast sets them again at the stored times.
        ShadowAlarmManager.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // One alarm for each code in NOTIFICATION_REQUEST_CODE, and 1007 comes back at its stored
        // time.
        assertEquals(AlarmSender.NOTIFICATION_REQUEST_CODE.length, alarms.getScheduledAlarms().size());
        assertEquals(AppPreference.getLong(app, AlarmSender.KEY_LOCAL_NOTIFICATION + 1007), alarmFor(1007).triggerAtTime);
    }

    @Test
    public void noArmsNothingEvenAfterBoot() throws Exception {
        server();
        withoutAccount();
        dialog().findViewById(R.id.confirm_no).performClick();
        assertFalse(AppPreference.getReceiveNotification(app));
        // Saying no arms nothing at once.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // With notifications off a reboot arms nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void laterRemindersClearTheEarlierOnes() {
        // Set 4 days before month end: the month-end notice came before the one-week notice.
        AppPreference.setDaysFromAlarmSetToLastDayOfMonth(app, 4);
        // With 4 days, 1030 clears the earlier 1001, and 1007 then clears both 1001 and 1030,
        // leaving only 1007.
        fire(1001);
        fire(1030);
        assertEquals(Arrays.asList(1030), active());
        fire(1001);
        fire(1007);
        assertEquals(Arrays.asList(1007), active());

        // Set 10 days before month end: the one-week notice came first, month end replaces it.
        AppPreference.setDaysFromAlarmSetToLastDayOfMonth(app, 10);
        // With 10 days, 1007 clears 1001 but keeps the month-end 1030; 1027 then clears both.
        fire(1030);
        assertEquals(Arrays.asList(1030), active());
        fire(1001);
        fire(1007);
        assertEquals(Arrays.asList(1007, 1030), active());
        fire(1027);
        assertEquals(Arrays.asList(1027), active());
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(int code) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmSender.KEY_LOCAL_NOTIFICATION, 0) == code) {
                return alarm;
            }
        }
        // Always fails, with the missing code in the message; the return only satisfies the
        // compiler.
        assertNotNull("no alarm " + code, null);
        return null;
    }

    private void fire(int code) {
        // Sends the code straight to the receiver, with the same extra an alarm carries, without
        // scheduling anything.
        app.sendBroadcast(new Intent(app, LocalNotificationReceiver.class).putExtra(AlarmSender.KEY_LOCAL_NOTIFICATION, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Integer> active() {
        List<Integer> ids = new ArrayList<>();
        for (android.service.notification.StatusBarNotification n : notifications.getActiveNotifications()) {
            ids.add(n.getId());
        }
        // Sorted so the comparison does not depend on the order the notification manager returns.
        java.util.Collections.sort(ids);
        return ids;
    }
}
