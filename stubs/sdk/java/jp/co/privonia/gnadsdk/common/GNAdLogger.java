// Stand-in for the logger of the ad SDK, which no registry serves: writes to android.util.Log.
package jp.co.privonia.gnadsdk.common;

import android.util.Log;

public class GNAdLogger {

    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }
}
