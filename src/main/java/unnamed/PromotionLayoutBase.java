/*
 * Shows a promotion page, either in an embedded WebView or by handing a URL to an external viewer.
 * Construction pulls the site id, site key and media id from RewardConfig. showPromotionView then
 * either launches the click URL, or configures the WebView and asks for the advertising ID; both
 * success and failure post IdfaCompleteRunnable to the main thread. makeUrl builds the request URL
 * from the fields the setters fill plus the site key, so the setters should run before showing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.SortedMap;

import net.gree.reward.sdk.GreeRewardUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * プロモーション表示レイアウトの基底クラス
 *
 */
public abstract class PromotionLayoutBase extends LinearLayout implements AdvertisingIdHelper.IdfaCallback {
  protected WebView promotionWebView;
  protected ProgressBar loadpromotionProgress;
  protected String siteId;
  protected String siteKey;
  /**
   * Field initializers run before the constructor body, so mediaId is 0 when prepare checks it,
   * and the configured media id is then copied in.
   */
  protected int mediaId = 0;
  protected String identifier = "";
  protected String itemIdentifier = "";
  protected int itemPrice = 0;
  protected String itemName = "";
  protected String itemImage = "";
  protected int campaignId = 0;
  protected boolean clickCampaign = false;
  /**
   * Replaceable through setContext; it must be able to start activities for the click path, and it
   * must be an Activity when CloseClickListener fires.
   */
  Context context;
  private AdvertisingIdHelper idfaHelper;
  protected RelativeLayout promotionLayout;

  public PromotionLayoutBase(Context context) {
    super(context);
    this.context = context;
    prepare();
  }

  public PromotionLayoutBase(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    prepare();
  }

  private void refreshAfterIdfa() {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Both advertising ID callbacks end here; posting to the main looper runs the follow-up on the
    // UI thread, whichever thread the helper calls back on.
    mainHandler.post(new IdfaCompleteRunnable(this));
  }

  protected boolean checkConnect() {
    // Blocking GET to the connection check URL with 5000 ms connect and read timeouts. Returns
    // true for status 200 or 500, and false for any other status or for an I/O or protocol error.
    HttpClient hc                        = new DefaultHttpClient();
    HttpParams params = hc.getParams();
    HttpConnectionParams.setConnectionTimeout(params, 5000);
    HttpConnectionParams.setSoTimeout(params, 5000);
    HttpGet httpGet = new HttpGet(GreeRewardUtil.getConnectionCheckUrl());

    try {
      HttpResponse resp   = hc.execute(httpGet);
      int          status = resp.getStatusLine().getStatusCode();

      if (status == HttpStatus.SC_OK || status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
        return true;
      }
      GreeRewardUtil.logWarning("GreeRewardPromotionLayoutBase", "connection　failed. status: " + status);
    } catch (ClientProtocolException e) {
      GreeRewardUtil.logError("GreeRewardPromotionLayoutBase", "connection　failed.", e);
    } catch (IOException e) {
      GreeRewardUtil.logError("GreeRewardPromotionLayoutBase", "connection　failed.", e);
    } finally {
      // Runs on every path, including the early return, so the client's connections are released.
      hc.getConnectionManager().shutdown();
    }

    return false;
  }

  protected void debugParam(String key, String value) {
    // Only logs. The media id arrives as text, so 0 comes in as "0" and is never reported.
    if (value == null || value.equals("")) {
      GreeRewardUtil.logDebug("GreeRewardPromotionLayoutBase", key + " is null or empty.");
    }
  }

  public boolean getClickCampaign() {
    return clickCampaign;
  }

  public void hidePromotionView() {
    super.setVisibility(View.GONE);
  }

  public void hidePromotionView(Animation animation) {
    hidePromotionView();
    startAnimation(animation);
  }

  abstract void makeLayout(Context context);

  protected String makeUrl(String path) {
    SortedMap<String, String> sortedMap = GreeRewardUtil.newUrlParameters(this.context);
    sortedMap.put("IDENTIFIER".toLowerCase(), identifier);
    sortedMap.put("MEDIA_ID".toLowerCase(), String.valueOf(mediaId));
    // The campaign id is added only on the i and c paths; with campaign 7, i is rewritten to r
    // while c stays c.
    if (campaignId != 0 && (path.equals("i") || path.equals("c"))) {
      sortedMap.put("CAMPAIGN_ID".toLowerCase(), String.valueOf(campaignId));
      if (path.equals("i")) {
        path = "r";
      }
    }
    // The idfa parameter is added only after this view has started an AdvertisingIdHelper and a
    // value is available.
    if (idfaHelper != null && AdvertisingIdHelper.getIdfa() != null) {
      sortedMap.put("idfa".toLowerCase(), String.valueOf(AdvertisingIdHelper.getIdfa()));
    }

    String protocol = GreeRewardUtil.getPageUrl(path, this.siteId);
    return GreeRewardUtil.buildUrl(protocol, sortedMap, this.siteKey);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean processed = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back steps through WebView history only while the view is visible and has history;
        // otherwise the default key handling decides.
        if (promotionWebView != null && promotionWebView.getVisibility() == View.VISIBLE && promotionWebView.canGoBack()) {
          promotionWebView.goBack();
        } else {
          processed = super.onKeyDown(keyCode, event);
        }
        break;
      default:
        processed = super.onKeyDown(keyCode, event);
    }
    return processed;
  }

  public void onPromotionPageLoadFinished(WebView view, String url) {
    // loadpromotionProgress must be non-null by the time a page finishes.
    loadpromotionProgress.setVisibility(View.GONE);
  }

  protected void onPromotionPageLoadStarted(WebView webView, String url) {
  }

  @Override
  public void onRequestIDFAComplete(AdvertisingIdClient.Info info) {
    refreshAfterIdfa();
  }

  @Override
  public void onRequestIDFAFailed() {
    refreshAfterIdfa();
  }

  protected void prepare() {
    // loadConfig reads manifest metadata only while RewardConfig has no site id, so later calls
    // reuse the stored values.
    RewardConfig.loadConfig(context);
    this.siteId = RewardConfig.getSiteId();
    this.siteKey = RewardConfig.getSiteKey();
    // Only a zero media id is replaced, so one set by setMediaId survives a later prepare call.
    if (mediaId == 0) {
      mediaId = RewardConfig.getMediaId();
    }
  }

  public void setCampaignId(int campaignId) {
    this.campaignId = campaignId;
  }

  public void setClickCampaign(boolean clickCampaign) {
    this.clickCampaign = clickCampaign;
  }

  public void setContext(Context context) {
    Log.d("GreeRewardPromotionLayoutBase", "context has been changed");
    this.context = context;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public void setItemIdentifier(String itemIdentifier) {
    this.itemIdentifier = itemIdentifier;
  }

  public void setItemImage(String itemImage) {
    this.itemImage = itemImage;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  public void setItemPrice(int itemPrice) {
    this.itemPrice = itemPrice;
  }

  public void setMediaId(int mediaId) {
    this.mediaId = mediaId;
  }

  public void setSiteId(String siteId) {
    this.siteId = siteId;
  }

  public void setSiteKey(String siteKey) {
    this.siteKey = siteKey;
  }

  public void showPromotionView() {
  super.setVisibility(View.VISIBLE);
  debugParam("SITE_KEY", this.siteKey);
  debugParam("SITE_ID", this.siteId);
  debugParam("MEDIA_ID", String.valueOf(mediaId));
  debugParam("IDENTIFIER", this.identifier);
  // The click path needs no WebView: it builds the c URL, with the campaign id when set, and hands
  // it to an ACTION_VIEW intent.
  if (clickCampaign) {
    String url = makeUrl("c");
    Intent i = new Intent();
    i.setAction(Intent.ACTION_VIEW);
    i.setData(Uri.parse(url));
    context.startActivity(i);
  } else {
    // promotionWebView must already exist here. After JavaScript is enabled, the next step is left
    // to refreshAfterIdfa, which is reached whether or not the ID can be requested.
    promotionWebView.setWebViewClient(new PromotionWebViewClient(this));
    promotionWebView.getSettings().setBuiltInZoomControls(false);
    promotionWebView.getSettings().setJavaScriptEnabled(true);
    promotionWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    if (GreeRewardUtil.canRequestAdvertisingId()) {
      idfaHelper = new AdvertisingIdHelper(context, this);
      idfaHelper.start();
    } else {
      onRequestIDFAFailed();
    }
  }
  }

  public void showPromotionView(int mediaId, String identifier) {
    // Both values must be set before showing, because makeUrl reads these fields.
    setMediaId(mediaId);
    setIdentifier(identifier);
    showPromotionView();
  }

  public void showPromotionView(Animation animation) {
    showPromotionView();
    startAnimation(animation);
  }

  /**
   * Closes the hosting screen by casting the current context to Activity, so it works only when
   * that context is one.
   */
  public class CloseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      ((Activity)context).finish();
    }
  }
}
