/*
 * Schedules four reminder alarms, each set for 12:00, that broadcast to LocalNotificationReceiver:
 * one day later, one week later, the same day next month and the last day of the month.
 * setAlarm(Context) computes each time with getDate and drops any time that falls on a calendar
 * day already taken in this run. It schedules the rest and saves each time under its own
 * preference key, so BootReceiver can restore them. It also saves the number of days left in the
 * month, which the receiver uses in its cancel rules. Scheduling and cancelling both rebuild the
 * PendingIntent from the request code, so they reach the same alarm.
 */
package jp.co.evrerio.irodori.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.evrerio.irodori.helper.AppPreference;

public class AlarmSender {

    public static final String KEY_LOCAL_NOTIFICATION = "local_notification";
    public static final String KEY_REMAIN_DATES = "remain_dates";

    /**
     * Each code serves as the alarm request code, the notification id and the intent extra, so the
     * order matters to every index used elsewhere. setAlarm takes the day offset as the code minus
     * 1000. getDate uses that offset only for the first two codes, which gives 1 and 7 days.
     */
    public static final int[] NOTIFICATION_REQUEST_CODE = {
            1001, //１日後
            1007, //1週間後
            1027, //1ヶ月後
            1030, //月末
    };

    public static final int LocalNotificationHourTime = 12; //通知する時間（整数２４時間表記）

    /**
     * Dates already kept during the current setAlarm(Context) run; the list is reset at the start
     * of each run, so duplicates are checked only within one run.
     */
    private static ArrayList<Date> preDate;

    public static void setAlarm(Context ctx) {
        preDate = new ArrayList<>();
        boolean isSetDaysAlarmDate = false;

        for (int i = 0, l = NOTIFICATION_REQUEST_CODE.length; i < l; i++) {
            int add = NOTIFICATION_REQUEST_CODE[i] - 1000;

            Date date = getDate(add, LocalNotificationHourTime, NOTIFICATION_REQUEST_CODE[i]); //アラームをセットする時間
            boolean equalDate = false;

            //同じ日はスキップ
            for (Date checkDate : preDate) {
                Calendar one = Calendar.getInstance();
                one.setTime(checkDate);
                Calendar two = Calendar.getInstance();
                two.setTime(date);

                // Only the calendar day is compared, not the time. On the 24th of a 31-day month,
                // the one-week date and the month-end date are both the 31st, so code 1030 is
                // neither scheduled nor saved.
                if (one.get(Calendar.YEAR) == two.get(Calendar.YEAR) &&
                        one.get(Calendar.MONTH) == two.get(Calendar.MONTH) &&
                        one.get(Calendar.DATE) == two.get(Calendar.DATE)) {
                    equalDate = true;
                    break;
                }
            }

            if (!equalDate) {
                preDate.add(date);

                Log.d("AlarmSender", NOTIFICATION_REQUEST_CODE[i] + " setAlarm: " + new SimpleDateFormat("yyyy/MM/dd/ kk:mm", Locale.JAPAN).format(date));
                setAlarm(ctx, NOTIFICATION_REQUEST_CODE[i], date.getTime());

                // This runs for the first date kept, which is always code 1001 because the list
                // starts empty. On the 24th of a 31-day month it stores 7, which
                // LocalNotificationReceiver compares against 7.
                if (!isSetDaysAlarmDate) {
                    isSetDaysAlarmDate = true;
                    final Calendar calendar = Calendar.getInstance();
                    int now = calendar.get(Calendar.DATE);
                    int lastDay = calendar.getActualMaximum(Calendar.DATE);
                    AppPreference.setDaysFromAlarmSetToLastDayOfMonth(ctx, lastDay - now);
                    Log.d("AlarmSender", "days from now to last day of month: " + (lastDay - now));
                }

                // Saved per code so that BootReceiver can schedule the same moment again after a
                // reboot without computing it anew.
                String key = KEY_LOCAL_NOTIFICATION + NOTIFICATION_REQUEST_CODE[i];
                AppPreference.putLong(ctx, key, date.getTime());
            }

        }

    }

    /**
     * Builds the PendingIntent for the request code and schedules it. BootReceiver calls this
     * directly with the stored times.
     */
    public static void setAlarm(Context mContext, int requestCode, long time) {
        PendingIntent operation = getLocalNotificationPendingIntent(mContext, requestCode);
        setAlarm(mContext, requestCode, time, operation);
    }

    private static void setAlarm(Context mContext, int requestCode, long time, PendingIntent operation) {
        final AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Any alarm already set for this code is removed first, so a repeat call leaves exactly
        // one alarm per code.
        am.cancel(operation);

        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. Below API 19, set fires
        // at the exact time; from API 19, setExact is used; from API 23, setExactAndAllowWhileIdle
        // lets the alarm fire even in Doze idle.
        if (Build.VERSION.SDK_INT < 23) {
            if (Build.VERSION.SDK_INT < 19) {
                am.set(AlarmManager.RTC_WAKEUP, time, operation);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, time, operation);
            }
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
        }

    }

    /**
     * Cancels all four alarms by rebuilding each PendingIntent from its request code.
     * Notifications already shown and the saved times are left untouched.
     */
    public static void cancelLocalNotification(Context ctx) {
        for (int i = 0, len = NOTIFICATION_REQUEST_CODE.length; i < len; i++) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            // cancellation using the same pending intent
            am.cancel(getLocalNotificationPendingIntent(ctx, NOTIFICATION_REQUEST_CODE[i]));
            Log.d("AlarmSender", NOTIFICATION_REQUEST_CODE[i] + " Cancelled ");

        }
    }

    private static PendingIntent getLocalNotificationPendingIntent(Context mContext, int requestCode) {
        // Broadcast to LocalNotificationReceiver carrying the request code
        Intent intent = new Intent(mContext, LocalNotificationReceiver.class);
        intent.putExtra(KEY_LOCAL_NOTIFICATION, requestCode);
        // The request code keeps the four PendingIntents apart, because their intents differ only
        // in extras, which PendingIntent matching ignores. FLAG_CANCEL_CURRENT replaces any older
        // PendingIntent, so the extra is always current.
        return PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns the alarm moment for one code, starting from the current time cut to the minute by
     * formatting and parsing it again. If parsing fails, it falls back to the current time.
     */
    private static Date getDate(int add, int hour, int CODE) {
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd/kk:mm", Locale.JAPAN);
        Calendar caltemp = Calendar.getInstance();
        Date date;
        Date dateNow = new Date();
        Calendar dateNowCalender = Calendar.getInstance();
        dateNowCalender.setTime(dateNow);
        dateNowCalender.set(Calendar.SECOND, 0);

        try {
            date = df.parse(df.format(new Date(System.currentTimeMillis())));
            caltemp.setTime(date);
            int isThisTime = caltemp.get(Calendar.HOUR_OF_DAY);
            int isThisMinutes = caltemp.get(Calendar.MINUTE);

            if (CODE == NOTIFICATION_REQUEST_CODE[3]) {//月末対応
                int dayofMonth = caltemp.getActualMaximum(Calendar.DAY_OF_MONTH);
                int isDate = dateNowCalender.get(Calendar.DATE);//今日の日にち

                if ((isDate == dayofMonth)) {//今日の日にちが月末の場合、来月の月末を返す
                    Log.d("AlarmSender","getstsumatsu" + isDate);
                    date = getLastDayOfNextMonth(dateNow);

                } else {//今日の日にちが月末ではない場合、今月の月末へ設定時間を変更する
                    Calendar c = Calendar.getInstance();
                    // For example, June 10 becomes June 30 at 12:00.
                    caltemp.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
                    caltemp.set(Calendar.HOUR_OF_DAY, hour);
                    caltemp.set(Calendar.MINUTE, 0);
                    caltemp.set(Calendar.SECOND, 0);
                    date = caltemp.getTime();
                }

            } else if (CODE == NOTIFICATION_REQUEST_CODE[2]) {//１ヶ月後の場合は来月の同じ日を設定する。
                date = getSameDayOfNextMonth(dateNow);
            } else {
                // Adds 1 or 7 days and fixes the time at 12:00. Code 1001 set at 23:00 on the 5th
                // fires on the 6th at 12:00, not 24 hours later.
                caltemp.add(Calendar.DATE, add);
                caltemp.set(Calendar.HOUR_OF_DAY, hour);
                caltemp.set(Calendar.MINUTE, 0);
                caltemp.set(Calendar.SECOND, 0);
                date = caltemp.getTime();
            }

        } catch (ParseException e) {
            e.printStackTrace();
            date = dateNow;
        }
        return date;
    }

    /**
     * nowDateの来月の月末の日にちを返す
     *
     * @param nowDate 基準日
     * @return 月末の日にちを返す
     */
    private static Date getLastDayOfNextMonth(Date nowDate){

        Calendar c =Calendar.getInstance();
        c.setTime(nowDate);
        // Adding a month clamps the day, so January 31 first becomes the end of February; the day
        // is then set to that month's maximum.
        c.add(Calendar.MONTH, 1);
        c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
        c.set(Calendar.HOUR_OF_DAY, LocalNotificationHourTime);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        return c.getTime();
    }

    /**
     * nowDateの来月の同日の日にちを返す
     *
     * @param nDate 基準日
     * @return 来月の同日の日にちを返す
     */
    private static Date getSameDayOfNextMonth(Date nDate){

        Calendar c =Calendar.getInstance();
        c.setTime(nDate);
        // Adding a month clamps a day that overflows, so January 31 gives the last day of
        // February; the next line keeps that day.
        c.add(Calendar.MONTH, 1);
        c.set(Calendar.DATE, c.get(Calendar.DATE));
        c.set(Calendar.HOUR_OF_DAY, LocalNotificationHourTime);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        return c.getTime();
    }
}
