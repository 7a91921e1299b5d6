/*
 * Shows short or long toasts from a context held for the presenter's lifetime.
 */
package jp.co.evrerio.irodori.helper;

import android.content.Context;
import android.widget.Toast;

public class ToastPresenter {
    private final Context context;

    public ToastPresenter(Context context) {
        // A reference comparison, so an Activity or any other non-application context throws
        // IllegalArgumentException and the presenter never holds an Activity.
        if (context != context.getApplicationContext()) {
            throw new IllegalArgumentException("Context must be application context");
        }
        this.context = context;
    }

    public void showShortToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showDebugToast(Context context, String message) {
    }
}
