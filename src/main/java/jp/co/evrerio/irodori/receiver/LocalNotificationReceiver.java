/*
 * Shows the reminder notification when one of AlarmSender's alarms fires, after first removing
 * earlier reminders it supersedes. The request code from the intent extra picks the message and
 * also serves as the notification id. Which earlier notices are removed depends on the
 * days-to-month-end count that AlarmSender stored when it scheduled the alarms.
 */
package jp.co.evrerio.irodori.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.AppSplashActivity;
import jp.co.evrerio.irodori.helper.AppPreference;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Defaults to 0 when the extra is missing. Because 0 matches none of the codes, nothing is
        // cancelled and the text is empty.
        int notificationCode = intent.getIntExtra(AlarmSender.KEY_LOCAL_NOTIFICATION, 0);
        int setDateToLastDayMonth = AppPreference.getDaysFromAlarmSetToLastDayOfMonth(ctx);//アラーム設定日から月末までの日数

        //通知する
        NotificationManager notificationManager =
                (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        int aDayNotification = AlarmSender.NOTIFICATION_REQUEST_CODE[0];//一日後
        int aWeekNotification = AlarmSender.NOTIFICATION_REQUEST_CODE[1];//一週間後
        int aMonthNotification = AlarmSender.NOTIFICATION_REQUEST_CODE[2];//一か月後
        int sumatsuNotification = AlarmSender.NOTIFICATION_REQUEST_CODE[3];//月末

        //先に表示されたアラートを削除
        if(notificationCode == aWeekNotification) {//一週間後は一日後を削除し、月末までの日数が７日未満であれば月末も削除
            notificationManager.cancel(aDayNotification);

            // Fewer than 7 days means the month-end reminder came before this one. For example,
            // alarms set on the 27th of a 30-day month give 3, so that older notice is cleared.
            if(setDateToLastDayMonth < 7 ){
                notificationManager.cancel(sumatsuNotification);
            }
        }

        if (notificationCode == aMonthNotification) {//１ヶ月後は一日後・一週間後・月末のアラートをキャンセル
            notificationManager.cancel(aDayNotification);
            notificationManager.cancel(aWeekNotification);
            notificationManager.cancel(sumatsuNotification);
        }

        if(notificationCode == sumatsuNotification ){//月末は一日後を削除し、日数が７日以上あれば、一週間後も削除

            notificationManager.cancel(aDayNotification);

            // At 7 days or more, the one-week reminder came earlier. For example, alarms set on
            // the 10th of a 30-day month give 20, so the week notice from the 17th is removed when
            // the month end arrives on the 30th.
            if(setDateToLastDayMonth >= 7 ){
                notificationManager.cancel(aWeekNotification);
            }
        }

        NotificationCompat.Builder builder = createNotification(ctx, notificationCode);
        Notification notification = builder.build();
        // Posting with the code as the id is what lets the cancel calls above find these notices,
        // and a later reminder with the same code replaces the one shown.
        notificationManager.notify(notificationCode, notification );

        Log.d("Irodori_Notification", "Notification is called"+notificationCode);
    }

    private NotificationCompat.Builder createNotification(Context context, int notificationCode) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        String content = NotificationHelper.getContent(context, notificationCode);

        builder.setTicker(content);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.notification_icon );
        builder.setWhen(System.currentTimeMillis());

        Intent notificationIntent = new Intent(context, AppSplashActivity.class);
        // A receiver has no activity task of its own, so NEW_TASK is needed to start the activity.
        // CLEAR_TASK makes the splash screen begin a fresh task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Using the code as the request code gives each notification its own PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        // 通知をクリックした場合は通知を消去する
        builder.setAutoCancel(true);

        return builder;
    }

}
