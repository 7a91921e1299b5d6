/*
 * Builds a banner request URL from an app id and a map of optional targeting parameters, fetches
 * it over HTTP on an AsyncTask, and parses the reply into GNBanner objects for a listener. Most
 * setters store only non-empty values in params. setAdTagRequestURL must run after them, because
 * the URL is built once and each request reuses the stored string. Until a lookup has run, each
 * request first reads the advertising ID on the worker thread, adds it to params and rebuilds the
 * URL. bAdLoading allows one request at a time, and the tags list is passed to the parser on every
 * fetch.
 */
package jp.co.privonia.gnadsdk.banner;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

//ゲニーバナー 取得・解析・データ保持クラス
class GNAdLoader {
    private final static String TAG = "GNAdLoader";
    /**
     * Connection timeout in milliseconds; the socket read timeout below allows 10 seconds.
     */
    private final static int TIMEOUT_CONNECTION = 1000;
    private final static int TIMEOUT_SO = 10000;

    private boolean testMode = false;

    private String sdk_base_url_test = null;

	/* ベースURL */
    private final String BASE_URL() {
        // In test mode this returns the URL given to setTestSdkBaseUrl, or an empty string when
        // none was given. Otherwise it returns the fixed endpoint.
        if (this.testMode) {
            if (this.sdk_base_url_test != null) {
                return this.sdk_base_url_test;
            }
            return "";
        }
        return "https://a-mobile.genieesspv.jp/yie/ld/ms";
    }

    public final void setTestMode(boolean test) {
        this.testMode = test;
    }

    private String appId = null;

    //リクエストパラメタ一覧
    private final HashMap<String, String> params = new HashMap<String, String>();

    //ロガー
    private final GNAdLogger log;

    //現在の広告を保持
    private ArrayList<GNBanner> tags = null;

    //一度作成したURL保存
    private String adTagURL = "";

    /**
     * Set in loadAd and cleared in onPostExecute on the main thread. While it is true, loadAd
     * returns without starting a task or calling the listener.
     */
    private boolean bAdLoading = false;     //現在ロード実行中？

    private String strLatitude = ""; //Latitude
    private String strLongitude = ""; //Longitude

    /**
     * Becomes true after the first lookup attempt, whether or not an ID was found, so a failed
     * lookup is not repeated.
     */
    private boolean adIDUpdated = false;

    protected GNAdLoader(GNAdLogger log, Context context) {
        this.log = log;
        this.tags = new ArrayList<GNBanner>();
        this.context = context;
    }

    //アプリID
    protected void setAppId(String appId) {
        this.appId = appId;
    }

    protected String getAppId() {
        return this.appId;
    }

    //ユーザ端末キー
    protected void setTerminalKey(String terminalKey) {
        // Null or empty keys are ignored, so any earlier value stays in params.
        if (terminalKey != null && terminalKey.length() > 0) {
            this.params.put("a_adid", terminalKey);
        }
    }

    protected String getTerminalKey() {
        return this.params.get("a_adid");
    }

    //世代
    protected void setGeneration(int generationID) {
        this.params.put("GenerationID", String.valueOf(generationID));
    }

    protected int getGeneration() {
        String pp = this.params.get("GenerationID");
        // Returns 0 when the generation was never set.
        return (pp != null) ? Integer.valueOf(pp) : 0;
    }

    //性別
    protected void setGender(int genderID) {
        this.params.put("GenderID", String.valueOf(genderID));
    }

    protected int getGender() {
        String pp = this.params.get("GenderID");
        return (pp != null) ? Integer.valueOf(pp) : 0;
    }

    //言語
    protected void setLocale(String localeID) {
        // Only two-character codes are stored. For example, "ja" is kept and "jpn" is ignored.
        if (localeID != null && localeID.length() == 2)
            this.params.put("LocaleID", localeID);
    }

    protected String getLocale() {
        return this.params.get("LocaleID");
    }

    protected void setLocation(String location) {
        if (location != null && location.length() > 0)
            this.params.put("Location", location);
    }

    protected String getLocation() {
        return this.params.get("Location");
    }

    //現在のパラメタで取得した広告の一覧
    protected ArrayList<GNBanner> getTags() {
        return this.tags;
    }

    //広告ロードスレッドの起動
    protected void loadAd(GNAdLoadEventListener listener) {
        // Duplicate calls during a load are dropped.
        if (this.bAdLoading) return;

        this.bAdLoading = true;
        // The task copies the current appId, so a later setAppId does not affect a load already
        // started.
        new APITask(listener, this.appId).execute();
    }

    //スレッドでAPIコール
    class APITask extends AsyncTask<Void, Void, ArrayList<GNBanner>> {
        GNAdLoadEventListener listener = null;
        String appId = null;

        public APITask(GNAdLoadEventListener listener, String appId) {
            this.listener = listener;
            this.appId = appId;
        }

        @Override
        protected ArrayList<GNBanner> doInBackground(Void... params) {
            ArrayList<GNBanner> result = null;
            try {
                result = this.callAPI(this.appId);
            } catch (GNAPIException e) {
                log.w(TAG, "Failed load Ad tag", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<GNBanner> result) {
            // The flag is cleared before the callbacks, so a listener may start another load from
            // inside them.
            bAdLoading = false;
            if (this.listener != null) {
                if (result != null) {
                    this.listener.loadFinished(result);
                } else {
                    this.listener.loadFailed();
                }
            }
        }

        private ArrayList<GNBanner> callAPI(String appId) throws GNAPIException {
            ArrayList<GNBanner> result = null;

            // Without an app id, no request is sent and the listener receives loadFailed.
            if (appId == null || "".equals(appId)) {
                log.w(TAG, "AppId is required.[W001].");
                return result;
            }

            // The advertising ID lookup blocks, which is acceptable here because this runs on the
            // worker thread.
            if (!adIDUpdated) {
                getIdThread();
            }
            log.i(TAG, "willStartLoadURL : " + adTagURL);
            // Uses adTagURL exactly as last built, which is an empty string if setAdTagRequestURL
            // never ran.
            HttpGet httpget = new HttpGet(adTagURL);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpParams httpParams = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SO);

            // Sent as the HTTP User-Agent header. This is separate from the "ua" query parameter
            // set by setUa.
            if (strUa != null) {
                httpParams.setParameter(CoreProtocolPNames.USER_AGENT, strUa);
            }

            String response = "";
            try {
                HttpResponse res = httpclient.execute(httpget);
                response = EntityUtils.toString(res.getEntity());

                log.i(TAG, "didReceiveResponse : " + response);

                result = GNBanner.fromJson(response, getTags());

            } catch (ClientProtocolException e) {
                //エラー処理
                log.w(TAG, "load banner NETWORK_ERROR.[W004]." + e.toString());
            } catch (IOException e) {
                //エラー処理
                log.w(TAG, "load banner NETWORK_ERROR.[W004]." + e.toString());
            } catch (ParseException e) {
                //エラー処理
                log.w(TAG, "load banner INVALID_BANNER_DATA.[W002]." + e.toString());
            } catch (Exception e) {
                // Every failure is logged and leaves result null, so the listener receives
                // loadFailed.
                log.w(TAG, e.toString());
            } finally {
                // Runs on both success and failure, releasing the connections of this one-off
                // client.
                httpclient.getConnectionManager().shutdown();
            }

            return result;
        }
    }

    protected String getApId() {
        return this.params.get("ap_id");
    }

    protected void setApId(String apid) {

        if (apid != null && apid.length() > 0)
            this.params.put("ap_id", apid);
    }

    protected String getApName() {
        return this.params.get("ap_name");
    }

    protected void setApName(String apname) {
        if (apname != null && apname.length() > 0)
            this.params.put("ap_name", apname);
    }

    protected void setUa(String ua) {
        if (ua != null && ua.length() > 0)
            this.params.put("ua", ua);
    }

    protected void setUaStr(String ua) {
        if (ua != null && ua.length() > 0)
            this.strUa = ua;
    }

    protected void setLan(String lan) {
        if (lan != null && lan.length() > 0)
            this.params.put("lan", lan);
    }

    protected void setCarrier(String carrier) {
        if (carrier != null && carrier.length() > 0)
            this.params.put("carrie", carrier);
    }

    protected void setModelName(String modelname) {
        if (modelname != null && modelname.length() > 0)
            this.params.put("dv_model", modelname);
    }

    protected void setAdId(String adid) {
        if (adid != null && adid.length() > 0)
            this.params.put("i_adid", adid);
    }

    /**
     * Inverted mapping: limited tracking sends "0" and unlimited tracking sends "1".
     */
    protected void setAdLimitTrack(boolean limit_track) {
        if (limit_track)
            this.params.put("ad_track", "0");
        else
            this.params.put("ad_track", "1");
    }

    private String strUa = null;
    protected void setAdTagRequestURL() {
        this.setAdTagRequestURL(false);
    }

    protected void setAdTagRequestURL(boolean ad_blank) {
        // The app id fills both zoneid and app_id, and "&ad_blank=1" is added only when asked for.
        // With params {GenderID=1}, the URL ends "...&yield=1&GenderID=1". Extra parameters follow
        // HashMap order and are appended without encoding.
        adTagURL = new StringBuilder().append(BASE_URL()).append("?ver=").append("2.1.5")
                .append("&zoneid=").append(appId)
                .append("&app_id=").append(appId)
                .append("&yield=").append("1")
                .append(ad_blank ? "&ad_blank=1" : "")
                .toString();

        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                adTagURL = adTagURL + "&" + param.getKey() + "=" + param.getValue();
            }
        }
    }

    protected boolean updateGeoLocation(String lat, String lng) {
        boolean ret = false;

        if (lat != null && lng != null) {
            if (lat.length() > 0 && lng.length() > 0) {
                // Stores new values only when either coordinate changed, and returns true. The URL
                // is not rebuilt here, so the caller must call setAdTagRequestURL.
                if (!lat.equals(strLatitude) || !lng.equals(strLongitude)) {
                    this.strLatitude = lat;
                    this.params.put("geo_lat", lat);

                    this.strLongitude = lng;
                    this.params.put("geo_lng", lng);
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * アプリケーションのコンテキスト
     */
    private Context context = null;

    /**
     * 広告ID情報を取得する
     */
    public void getIdThread(){

        // Each failure is logged and leaves adInfo null, so the parameters and URL stay as they
        // were.
        AdvertisingIdClient.Info adInfo = null;

        try{
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
        } catch (IOException e){
            log.w(TAG, e.toString());
        } catch (GooglePlayServicesNotAvailableException e) {
            log.w(TAG, e.toString());
        } catch (IllegalStateException e){
            log.w(TAG, e.toString());
        } catch (GooglePlayServicesRepairableException e) {
            log.w(TAG, e.toString());
        } catch (Exception e) {
            log.w(TAG, e.toString());
        }

        if (adInfo != null){
            final String adid = adInfo.getId();
            final boolean isLAT = adInfo.isLimitAdTrackingEnabled();

            // Only a non-empty ID updates params and rebuilds the URL, always without ad_blank.
            if (adid != null && adid.length() > 0) {
                setAdId(adid);
                setAdLimitTrack(isLAT);
                setAdTagRequestURL();
            }
        }
        adIDUpdated = true;
    }

    public void setTestSdkBaseUrl(String url) {
        // Ignored unless test mode is already on, so setTestMode(true) must come first.
        if (this.testMode && url != null && url.length() > 0) {
            this.sdk_base_url_test = url;
        }
    }
}
