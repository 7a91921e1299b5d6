/*
 * Fetches a URL with GET, reads the whole body as UTF-8 and parses it as one JSONObject. The
 * result goes to the GetResultJson callback: onResponseJson with the parsed object, or onFailure
 * when the status is not 200, the request fails, or parsing fails.
 */
package jp.co.evrerio.irodori.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET on the calling thread; callers run it off the main thread.
 */
public class HttpClientBase {

    public interface GetResultJson {
        void onResponseJson(JSONObject data);
        void onFailure();
    }

    public void getJson(String urlString, GetResultJson callback) {
        JSONObject data;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            // Any status but 200 counts as failure, including other 2xx codes such as 204, and the
            // body is then not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                callback.onFailure();
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            reader.close();
            conn.disconnect();

            // A body that is not a JSON object, such as an array or empty text, throws
            // JSONException and ends in onFailure.
            data = new JSONObject(builder.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            callback.onFailure();
            return;
        }
        callback.onResponseJson(data);
    }
}
