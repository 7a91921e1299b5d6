/*
 * Relays a completed-login broadcast to a single registered listener.
 */
package jp.co.evrerio.irodori.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoginReceiver extends BroadcastReceiver {

    public static final String ActionDoneLogin = "action_done_login";
    /**
     * Only one listener is held: setting a new one replaces it, and setting null stops delivery.
     */
    private LoginListener listener;

    public interface LoginListener {
        void onDoneLogin();
    }

    public void setLoginListener(LoginListener loginListener) {
        listener = loginListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and so are broadcasts that arrive before a listener is set.
        if (ActionDoneLogin.equals(intent.getAction()) && listener != null) {
            listener.onDoneLogin();
        }
    }
}
