// Stand-in for the app-store billing client (the in-app billing helper), which is not rebuilt.
// There is no store to talk to: setup reports that billing is unavailable, no inventory holds the
// subscription and every purchase fails, so the app stays unpaid. Listeners hear on the main
// thread.
package jp.co.evrerio.irodori.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String TAG = "IabHelper";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult result = unavailable();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final IabResult result = unavailable();
        final Inventory inventory = new Inventory();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               final OnIabPurchaseFinishedListener listener) {
        final IabResult result = unavailable();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /**
     * No purchase screen is ever started, so no result is this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private IabResult unavailable() {
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing is not available");
        if (debugLog) {
            Log.d(TAG, result.toString());
        }
        return result;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
