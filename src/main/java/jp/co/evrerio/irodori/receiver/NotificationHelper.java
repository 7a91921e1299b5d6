/*
 * Supplies the notification text for each reminder code, choosing one of two string resources at
 * random so that repeated reminders vary.
 */
package jp.co.evrerio.irodori.receiver;

import android.content.Context;

import java.util.Random;

import jp.co.evrerio.irodori.R;

public class NotificationHelper {
    /**
     * 通知コードに応じたメッセージをランダムに返す
     */
    public static String getContent(Context context, int code) {
        // All eight strings are loaded on every call, although only one pair is used.
        final String oneDayMessage[] = {
                context.getString(R.string.after_one_day_message_one),
                context.getString(R.string.after_one_day_message_two),
        };
        final String aWeekMessage[] = {
                context.getString(R.string.after_a_week_message_one),
                context.getString(R.string.after_a_week_message_two)
        };
        final String monthlyMessage[] = {
                context.getString(R.string.after_one_month_message_one),
                context.getString(R.string.after_one_month_message_two)
        };
        final String atTheEndMessage[] = {
                context.getString(R.string.at_the_end_of_every_month_one),
                context.getString(R.string.at_the_end_of_every_month_two)
        };

        // Stays empty when the code matches none of the four, such as the default 0 the receiver
        // uses for a missing extra.
        String message = "";
        Random random = new Random();

        if (code == AlarmSender.NOTIFICATION_REQUEST_CODE[0]) {
            // nextInt(length) returns 0 or 1 for these two-item arrays, so each message is equally
            // likely.
            message = oneDayMessage[random.nextInt(oneDayMessage.length)];
        } else if (code == AlarmSender.NOTIFICATION_REQUEST_CODE[1]) {
            message = aWeekMessage[random.nextInt(aWeekMessage.length)];
        } else if (code == AlarmSender.NOTIFICATION_REQUEST_CODE[2]) {
            message = monthlyMessage[random.nextInt(monthlyMessage.length)];
        } else if (code == AlarmSender.NOTIFICATION_REQUEST_CODE[3]) {
            message = atTheEndMessage[random.nextInt(atTheEndMessage.length)];
        }

        return message;
    }
}
