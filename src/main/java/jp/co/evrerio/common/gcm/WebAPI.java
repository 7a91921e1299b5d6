/*
 * Provides the base AsyncTask for HTTP work: a subclass runs one of the send methods in
 * doInBackground, and onPostExecute passes the status, error text and body bytes to an
 * OnPostListener. Each request URL is serverURL followed directly by params. Every send path ends
 * in send(), which creates an AndroidHttpClient, reads the body in 1024-byte chunks with progress
 * callbacks, and returns null on cancellation or failure. httpStatus and errorMessage are fields
 * set by send() and read back in onPostExecute, so they describe the last request this task made.
 */
package jp.co.evrerio.common.gcm;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * AsyncTaskでHTTP通信をする共通処理
 *
 */
public abstract class WebAPI extends AsyncTask<Void, Void, byte[]>{

    /**
     * Used for both the connect timeout and the socket read timeout, in milliseconds.
     */
    protected static final int TIME_OUT = 15000;
    protected String serverURL = "";
    /**
     * Query text appended directly after serverURL by every send method; GetAPI fills it from its
     * map.
     */
    protected String params = null;
    protected String cookieValue = null;
    protected Context context;

    private AndroidHttpClient client = null;
    /**
     * Holds the server status code after a complete read, -1 after an exception, and stays 0 if
     * the read was cancelled before any status was stored.
     */
    private int httpStatus;
    private String errorMessage = null;

    /**
     * 通信結果と進捗を受け取るリスナーをセットする
     */
    public void setOnPostListener(OnPostListener listener) {
        this.listener = listener;
    }

    private OnPostListener listener;

    /**
     * コンストラクター
     **/
    public WebAPI(Context context, String serverURL) {
        this.context = context;
        this.serverURL = serverURL;
    }

    /**
     * HTTPステータスコードの取得
     * @return ステータスコード
     */
    public int getHttpStatus() {
        return httpStatus;
    }

    @Override
    protected void onPostExecute(byte[] result){
        // Runs on the UI thread, and without a listener the result is dropped.
        if(listener != null)
            listener.onPostExecute(httpStatus, errorMessage,result);
    }

    @Override
    public void onCancelled() {

    }

    /**
     * HTTP通信（GET）
     * @return 通信結果。nullは失敗。
     */
    public byte[] sendForGet() {
        // The request URL is the plain concatenation of serverURL and params, with no separator
        // added.
        HttpGet request = new HttpGet(serverURL+params);
        return send(request);
    }

    /**
     * HTTP通信メソッド(POST)
     *
     * @param requestBody リクエストボディに必要な値をURLエンコードさせた文字列をセット
     * @return 通信に成功した場合、HTTPのBodyをバイト列で返します。
     * 失敗した場合はnullを返します。
     */

    protected byte[] sendForPost(String requestBody) {
        // When requestBody is null, the POST is sent with no body.
        HttpPost request = new HttpPost(serverURL + params);

        try {
            if(requestBody != null) {
                StringEntity se = new StringEntity(requestBody);
                se.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
                request.setEntity(se);
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        return send(request);
    }

    /*
     * リクエストBODY セット用 POSTリクエスト メソッド
     * 別にURL,PARAMSをセットしたい場合を除きこちらの通信メソッドを使用する.
     * */
    protected byte[] sendForPost(Map<String, String> map) {

        // Each map entry becomes a form field, and UrlEncodedFormEntity encodes the keys and
        // values as UTF-8.
        HttpPost request = new HttpPost(serverURL + this.params);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (String key : map.keySet()) {
            params.add(new BasicNameValuePair(key, map.get(key)));
        }

        try {
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return send(request);
    }

    //リクエストBODY セット用 POSTリクエスト メソッド
    //別にURL,PARAMSをセットしたい場合を除きこちらの通信メソッドを使用する.
    protected byte[] sendForPost(Map<String, String> map, String json) {

        HttpPost request = new HttpPost(serverURL + this.params);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (String key : map.keySet()) {
            params.add(new BasicNameValuePair(key, map.get(key)));
        }
        try {
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            if (json != null) {
                ByteArrayEntity se = new ByteArrayEntity(json.getBytes("UTF-8"));
                se.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
                request.setEntity(se);
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return send(request);
    }

    /**
     * HTTP通信メソッド(DELETE)
     *
     * @return 通信に成功した場合、HTTPのBodyをバイト列で返します。
     * 失敗した場合はnullを返します。
     */
    protected byte[] sendForDelete(){
        // Sends a DELETE to the same serverURL+params address and returns the body bytes, or null.
        HttpDelete request = new HttpDelete(serverURL+params);
        return send(request);
    }

    protected byte[] send(HttpUriRequest request){
        try {
            request.getURI();
            // A new client is created for every request and closed on each exit path.
            client = AndroidHttpClient.newInstance("");
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
            HttpConnectionParams.setSoTimeout(params, TIME_OUT);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            // コンテンツサイズの取得
            int contentSize = (int)entity.getContentLength();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int total=0;
            // isCancelled is checked before each chunk, so a cancel stops the read at the next
            // 1024-byte boundary.
            while(!isCancelled()) {
                int len = is.read(buffer);
                if (len < 0) {
                    // The status code is recorded only here, once the stream has been fully read.
                    httpStatus = response.getStatusLine().getStatusCode();
                    byte[] source = bout.toByteArray();
                    bout.close();
                    client.close();
                    return source;
                }
                bout.write(buffer, 0, len);
                // 受信後にサイズを数える
                total+=len;
                if(listener!=null && contentSize > 0){
                    // Progress is a whole percentage: for a content length of 4096, the first 1024
                    // bytes give 1024*100/4096 = 25.
                    listener.onProgress((total*100)/contentSize);
                }
            }
            // キャンセルされた場合
            bout.close();
            client.close();
            // Cancellation returns null with errorMessage unset, so a listener cannot tell it
            // apart from a failure by the result alone.
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            errorMessage = "タイムアウト";
            // Both catch blocks mark failure with status -1 and a null result; only the error text
            // differs.
            httpStatus= -1;
            return null;
        } catch (Exception e){
            e.printStackTrace();
            errorMessage = e.getMessage();
            httpStatus= -1;
            return null;
        } finally {
            if(client!=null){
                // The finally block releases the client even when execute or the read throws.
                client.close();
            }
        }
    }

    /**
     * The callback pair for WebAPI: onProgress gets a percentage from send(), and onPostExecute
     * gets the final status, error text and body.
     */
    public interface OnPostListener extends EventListener {
        public void onPostExecute(int status, String errorMessage, byte[] result);
        public void onProgress(int total);
    }
}
