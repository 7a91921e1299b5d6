/*
 * Handles Google Cloud Messaging callbacks for registration, unregistration, incoming messages,
 * deleted messages and errors, and turns them into status messages, server calls and status-bar
 * notifications. Registration reports the device id and package name to the app server through
 * ServerUtilities, then announces the id inside the app with a local broadcast. An incoming
 * message becomes a notification only when the saved RECEIVE_NOTIFICATION preference is true.
 * Subclasses can override createMessage and shouldGenerateNotification to change the text or to
 * drop a notification. Every notification opens OpeningActivity and uses the same notification id,
 * so a new one replaces the one already shown.
 */
package jp.co.evrerio.common.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

import jp.co.evrerio.common.gcm.activity.OpeningActivity;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * custom intent messages
     */
    public static final String REGISTRATION_ID_ACTION = "got_registration_id_action";
    /**
     * Extra key that carries the new registration id in the REGISTRATION_ID_ACTION local broadcast
     * sent from onRegistered.
     */
    public static final String PARAM_REGISTRATION_ID = "registration_id";

    private static final String TAG = "GCMIntentService";
    /**
     * Extra key, set to true on the OpeningActivity intent, so that activity can tell it was
     * opened from a notification.
     */
    public static final String REMINDER = "notification";

    private static final String KEY_PACKAGENAME = "packageName";
    /**
     * Request code shared by both notification builders, so both hand out the same PendingIntent
     * for OpeningActivity.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 102;

    @Override
    public String[] getSenderIds (Context context) {
        // Only one sender id is returned, the one CommonUtilities resolves for this context.
        return new String[]{CommonUtilities.getSenderId(context)};
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        HashMap<String, String> map = new HashMap<String, String>();
        String packageName = context.getPackageName();
        Log.v("onRegistered", packageName);
        map.put(KEY_PACKAGENAME, packageName);

        // The server is told about the id before the local broadcast goes out, and the map adds
        // the package name to that request.
        ServerUtilities.register(context, registrationId, map);
        // LocalBroadcastManager delivers this only to receivers inside this process that listen
        // for REGISTRATION_ID_ACTION.
        Intent registrationIdIntent = new Intent(REGISTRATION_ID_ACTION);
        registrationIdIntent.putExtra(PARAM_REGISTRATION_ID, registrationId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(registrationIdIntent);
    }

    /** 
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        // The server unregister call is made only when GCMRegistrar has this device marked as
        // registered on the server; otherwise the callback just shows its message.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        }
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String title = intent.getStringExtra("title");

        String type = intent.getStringExtra("type");
        String name = intent.getStringExtra("name");
        String user = intent.getStringExtra("user");

        // The text is shown even when notifications are turned off, because only the notification
        // below is gated.
        CommonUtilities.displayMessage(context, message);
        // notifies user
        if (NotificationReminderManager.getReceiveNotification(this)) {
            // getReceiveNotification defaults to false, so no notification appears until
            // setReceiveNotification(context, true) has been stored.
            generateNotification(context, title, message, type, name, user);
        }
    }

    /**
     * Method invoked when the server deletes pending messages.
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        // The count of deleted messages is formatted into the gcm_deleted string resource.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
        // notifies user
        generateNotification(context, message);
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
        // The base class decides whether the registration is retried; this override only adds the
        // status message.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */

    private static void generateNotification(Context context, String message) {

        // Used only for deleted messages: the title and ticker are fixed, and neither the
        // preference nor the shouldGenerateNotification hook is checked.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker("通知");
        builder.setContentTitle("通知");
        builder.setContentText(message);

        builder.setSmallIcon(Res.drawable(context, "notification_icon"));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        Intent resultIntent = new Intent(context, OpeningActivity.class);
        resultIntent.putExtra(REMINDER, true);

        // With flags 0, a PendingIntent already held for the same request code and intent is
        // reused as it is, without updated extras.
        PendingIntent	pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE, resultIntent, 0);
        builder.setContentIntent(pendingIntent);
        // The int resource id of app_name serves as the notification id, so each call replaces the
        // notification left by the previous one.
        notificationManager.notify(Res.stringId(context, "app_name"), builder.build());
    }

    private void generateNotification(Context context, String title, String message, @Nullable String type, @Nullable String name, @Nullable String user) {
        // The base hook always returns true, so only a subclass can suppress a message
        // notification, based on the user extra.
        if (shouldGenerateNotification(user)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(createMessage(message, type, name));
            builder.setContentTitle(title);
            builder.setContentText(createMessage(message, type, name));

            builder.setSmallIcon(Res.drawable(context, "notification_icon"));
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            Intent resultIntent = new Intent(context, OpeningActivity.class);
            resultIntent.putExtra(REMINDER, true);

            PendingIntent	pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE, resultIntent, 0);
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(Res.stringId(context, "app_name"), builder.build());
        }
    }

    /**
     * Builds the ticker and body text; the base version ignores type and name and returns the
     * message unchanged.
     */
    protected String createMessage(String message, @Nullable String type, @Nullable String name) {
        return message;
    }

    /**
     * Decides per message whether a notification is built; the base version accepts every user,
     * including null.
     */
    protected boolean shouldGenerateNotification(@Nullable String user) {
        return true;
    }
}
