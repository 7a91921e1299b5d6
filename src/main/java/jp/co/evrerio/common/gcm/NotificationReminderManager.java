/*
 * Stores and reads whether the user wants push notifications, as a boolean in the default
 * SharedPreferences.
 */
package jp.co.evrerio.common.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationReminderManager {
	
	public static final String NEVER_DISPLAY_NOTIFICATION_REMINDER = "NEVER_DISPLAY_NOTIFICATION_REMINDER";
	public static final String RECEIVE_NOTIFICATION = "RECEIVE_NOTIFICATION";
	
	public static void setReceiveNotification(Context context, boolean value) {
        SharedPreferences shared =  PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the value is on disk before this method returns.
        shared.edit().putBoolean(RECEIVE_NOTIFICATION, value).commit();
    }
	
	public static boolean getReceiveNotification(Context context) {
        // Defaults to false, so notifications stay off until a true value has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RECEIVE_NOTIFICATION, false);
    }
}
