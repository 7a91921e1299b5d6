package jp.co.evrerio.common.gcm;

import android.content.Context;
import android.content.Intent;

public class CommonUtilities {

    private static final String META_SENDER_ID = "GCM_SENDER_ID";

    /**
     * Intent used to display a message on the screen; NotificationRegister listens for it.
     */
    public static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * The sender id from the manifest meta-data. A numeric value comes back as a number, so it is
     * turned into a String here.
     */
    public static String getSenderId(Context context) {
        Object senderId = Utility.getMetaData(context, META_SENDER_ID);
        return (senderId == null) ? null : senderId.toString();
    }

    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
