/*
 * Delegates the connectivity check to Utility.isConnected and reports the boolean result as an
 * int.
 */
package jp.co.evrerio.irodori.network;

import android.content.Context;

import jp.co.evrerio.common.gcm.Utility;

public class NetworkCheck {

    /**
     * @return 0 when offline, 1 when connected
     */
    public static int getConnectedInfo(Context context) {
        return Utility.isConnected(context) ? 1 : 0;
    }
}
