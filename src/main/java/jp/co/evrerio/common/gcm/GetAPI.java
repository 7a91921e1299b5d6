/*
 * Performs a GET request on the AsyncTask worker thread, against either a default JSON endpoint or
 * a given URL. The map is turned into a key=value query string that WebAPI.sendForGet appends to
 * that URL. The result is delivered through the OnPostListener of WebAPI.
 */
package jp.co.evrerio.common.gcm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.evrerio.irodori.BuildConfig;

public class GetAPI extends WebAPI {
    /**
     * Default endpoint, built from the build-time SERVER_URL.
     */
    private static String BASE_URL = BuildConfig.SERVER_URL + "/text/sample_app/dialog_data.json";
    private GetAPI instance;

    public GetAPI getInstance() {
        return this.instance;
    }
    
    public GetAPI(Context context, HashMap<String, String> map) {
    	super(context, BASE_URL);
        this.params = createUrlParams(map);
        instance = this;
    }
    
    public GetAPI(Context context, String url, HashMap<String, String> map) {
    	super(context, url);
        this.params = createUrlParams(map);
        instance = this;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        return sendForGet();
    }

    @Override
    protected void onPostExecute(byte[] result) {
        super.onPostExecute(result);
    }

    private String createUrlParams(HashMap<String, String> map) {
        String params = "";
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                params += String.format("&%s=%s", e.getKey(), e.getValue());
            }
            // Removes the leading & added before the first pair, so {a=1, b=2} gives "a=1&b=2".
            // The order follows HashMap iteration, and the values are not encoded.
            params = params.substring(1);
        }
        return params;
    }

}
