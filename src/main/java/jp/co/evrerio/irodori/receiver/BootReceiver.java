/*
 * Restores the local reminder alarms after the device finishes booting, provided the user has
 * notifications turned on. It uses the times AlarmSender saved instead of computing new ones.
 */
package jp.co.evrerio.irodori.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.evrerio.irodori.helper.AppPreference;

/**
 * 端末の起動を検知し、保存済みのローカル通知を再設定する。
 */
public class BootReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set the alarm here.
        boolean checkNotificationSetting = AppPreference.getReceiveNotification(context);

        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                && checkNotificationSetting ) {

            setAlarm(context);
        }
    }

    /**
     * Reads each code's saved time under the same key AlarmSender wrote and schedules it again.
     * AlarmManager fires a time that has already passed at once.
     */
    public static void setAlarm(Context ctx){
        for(int i = 0, l = AlarmSender.NOTIFICATION_REQUEST_CODE.length; i < l; i++ ){
            String key = AlarmSender.KEY_LOCAL_NOTIFICATION + AlarmSender.NOTIFICATION_REQUEST_CODE[i];
            long time = AppPreference.getLong(ctx, key);
            AlarmSender.setAlarm(ctx, AlarmSender.NOTIFICATION_REQUEST_CODE[i], time );
        }
    }
}
