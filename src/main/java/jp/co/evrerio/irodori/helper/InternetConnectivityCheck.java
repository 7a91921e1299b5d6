/*
 * Forwards to Utility.isConnected and returns its answer unchanged.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;

import jp.co.evrerio.common.gcm.Utility;

public class InternetConnectivityCheck {

    public static boolean isConnected(Context context) {
        return Utility.isConnected(context);
    }
}
