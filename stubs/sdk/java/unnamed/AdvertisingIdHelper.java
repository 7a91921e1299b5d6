// Stand-in for the advertising id helper of the reward ad SDK, which no registry serves. It asks
// Play services for the id off the main thread and reports to the callback on that thread.
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdHelper {
    private static String idfa;

    private final Context context;
    private final IdfaCallback callback;

    public AdvertisingIdHelper(Context context, IdfaCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The advertising id last fetched; null until one was.
     */
    public static String getIdfa() {
        return idfa;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info info;
                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (Exception e) {
                    callback.onRequestIDFAFailed();
                    return;
                }
                idfa = info.getId();
                callback.onRequestIDFAComplete(info);
            }
        }).start();
    }

    public interface IdfaCallback {
        void onRequestIDFAComplete(AdvertisingIdClient.Info info);

        void onRequestIDFAFailed();
    }
}
