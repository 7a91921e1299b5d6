/*
 * Sends the push registration id to the app's server as a form-encoded POST and records the
 * outcome with GCMRegistrar. register and unregister each build a parameter map and hand it to
 * post. They set the registered-on-server flag only when post reports HTTP 200. Any other status,
 * and any IOException, leaves the flag as it was.
 */
package jp.co.evrerio.common.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.evrerio.irodori.BuildConfig;

/**
 * Tells the app's server about the push registration id. The calls block, so callers run them
 * off the main thread.
 */
public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";
    private static final String PARAM_REG_ID = "regId";

    public static boolean register(Context context, String regId) {
        return register(context, regId, new HashMap<String, String>());
    }

    public static boolean register(Context context, String regId, HashMap<String, String> params) {
        // The caller's map is copied, so adding regId never changes it; a "regId" key already in
        // params is replaced by the regId argument.
        Map<String, String> body = new HashMap<String, String>(params);
        body.put(PARAM_REG_ID, regId);
        boolean registered = post(BuildConfig.SERVER_URL + "/gcm/register", body);
        if (registered) {
            GCMRegistrar.setRegisteredOnServer(context, true);
        }
        return registered;
    }

    public static void unregister(Context context, String regId) {
        Map<String, String> body = new HashMap<String, String>();
        body.put(PARAM_REG_ID, regId);
        if (post(BuildConfig.SERVER_URL + "/gcm/unregister", body)) {
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
    }

    private static boolean post(String endpoint, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined with '&' and each value is URL-encoded as UTF-8; HashMap order is
            // unspecified, so pair order may vary. For example {"a":"x y"} plus regId "r1" gives
            // "a=x+y&regId=r1" or the reverse. A null value becomes the text "null".
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(e.getKey()).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The body length is known in advance, so the request streams with a fixed
            // Content-Length instead of buffering; this must be set before the output stream is
            // opened.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            int status = conn.getResponseCode();
            // Only 200 counts as success; 201 or 204 also return false.
            return status == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "Failed to post to " + endpoint, e);
            return false;
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
