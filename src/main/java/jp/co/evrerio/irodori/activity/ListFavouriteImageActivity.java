/*
 * Shows the favourite sketch list with a native ad, and gates locked sketches behind an unlock
 * dialog or a subscription. Tapping a sketch stores it in currentSketch. An unlocked sketch opens
 * at once; a locked one opens the dialog when online, and the dialog's reward or ad-unavailable
 * callback then opens that same sketch. Billing runs in a fixed order: setup() builds the
 * IabHelper and queries the "subscription" item, buy() starts the purchase with request code
 * 10001, and onActivityResult hands the result back to the helper. Both billing listeners record
 * the subscription state under the shared preference key "hogehoge".
 */
package jp.co.evrerio.irodori.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.SketchViewAdapter;
import jp.co.evrerio.irodori.fragment.PlayAdToUnlockDialog;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.InternetConnectivityCheck;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.evrerio.irodori.util.IabHelper;
import jp.co.evrerio.irodori.util.IabResult;
import jp.co.evrerio.irodori.util.Inventory;
import jp.co.evrerio.irodori.util.Purchase;
import jp.co.evrerio.irodori.view.NativeAdView;

import org.json.JSONException;
import org.json.JSONObject;

public class ListFavouriteImageActivity extends FavouriteImageActivity implements PlayAdToUnlockDialog.UnLockListener {
  private NativeAdView nativeAdView;
  private ToastPresenter mToastPresenter;
  private PlayAdToUnlockDialog dialog;
  private final String APP_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
  /**
   * Stays null until setup() runs, and buy() and onActivityResult use it without a check, so
   * setup() must come before either.
   */
  private IabHelper mHelper;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mToastPresenter = new ToastPresenter(getApplicationContext());
    // findViewById returns null when the layout has no native_ad_view, which is why onRestart
    // checks for null.
    nativeAdView = (NativeAdView) findViewById(R.id.native_ad_view);
  }

  @Override protected void setListenerOnAdapter() {
    viewAdapter.setListener(new SketchViewAdapter.OnSelectedItemListener() {
      @Override public void onSelected(Sketch sketch) {
        currentSketch = sketch;
        // The lock check parses the sketch id string as a long, so a non-numeric id throws
        // NumberFormatException; opening the sketch uses getId() instead.
        if (Constants.checkIsSketchLocked(ListFavouriteImageActivity.this, Long.parseLong(currentSketch.getSketchId()))) {
          if (InternetConnectivityCheck.isConnected(ListFavouriteImageActivity.this)) {
            // Kept in a field; true here, where the palette screen passes false.
            dialog = PlayAdToUnlockDialog.getNewInstance(true);
            FragmentManager manager = getSupportFragmentManager();
            dialog.show(manager, "unlock_sketch");
          } else {
            mToastPresenter.showShortToast(getString(R.string.message_network_error));
          }
        } else {
          navigator.startSketchActivity(currentSketch.getId());
        }
      }
    });
  }

  @Override protected int getLayoutId() {
    return R.layout.activity_favourite_image_ad;
  }

  @Override protected void onResume() {
    super.onResume();
  }

  /**
   * A native ad is requested only when the activity comes back from being stopped, not on first
   * creation.
   */
  @Override protected void onRestart() {
    super.onRestart();

    // ネイティブ広告読み込み
    if (nativeAdView != null)
      nativeAdView.requestAd();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override public void onRewardedWithReward() {
    // Relies on currentSketch having been set in onSelected before the dialog was shown.
    navigator.startSketchActivity(currentSketch.getId());
  }

  /**
   * A load failure does nothing, so the user stays on the list with the sketch still locked.
   */
  @Override public void onFailToLoadWithError(String error) {

  }

  /**
   * When no ad can be shown, the sketch is opened anyway, so a missing ad never blocks access.
   */
  @Override public void onAdUnavailableUnLockItem() {
    navigator.startSketchActivity(currentSketch.getId());
  }

  /**
   * Handles the purchase launched by buy(). A failed result, or a SKU other than "subscription",
   * leaves the "hogehoge" preference unchanged.
   */
  IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
      Log.i("PlayAdToDialog", "購入");
      if (!result.isFailure()) {
        // 購入成功
        if (info.getSku().equals("subscription")) {
          Log.i("PlayAdToDialog", "成功");
          Toast.makeText(ListFavouriteImageActivity.this, "成功", Toast.LENGTH_SHORT).show();

          SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ListFavouriteImageActivity.this);
          sharedPref.edit().putBoolean("hogehoge", true).apply();

        }
      }
    }
  };


  IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {

      // Skips the whole update if the helper is gone by the time the async query returns.
      if (mHelper != null){
        if (!result.isFailure()) {
          // エラーが帰ってこなかった場合
          Purchase premium = inv.getPurchase("subscription");

          // getPurchase() が存在する場合は商品の購入がされている証拠なのでこの値を元に 自動更新の有無を確認する
          if ( premium != null ){
            try {
              //自動更新の有無のキーは「autoRenewing」なので、このキーで値を取得
              JSONObject j = new JSONObject(premium.getOriginalJson());
              // getBoolean throws JSONException if the key is missing or not a boolean, and the
              // empty catch then leaves the stored flag as it was.
              boolean autoRenewing = j.getBoolean("autoRenewing");

              SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ListFavouriteImageActivity.this);
              // Overwrites any earlier true with the renewal state, so a listed purchase that no
              // longer renews stores false.
              sharedPref.edit().putBoolean("hogehoge", autoRenewing).apply();
            } catch (JSONException e) {
            }
          }
        }

      }

    }
  };

  @Override public void setup() {
    mHelper = new IabHelper(this, APP_KEY);
    mHelper.enableDebugLogging(true);
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
          // 成功
          ArrayList<String> skuList = new ArrayList<>();
          skuList.add("subscription");
          // Runs only after a successful setup; the owned-purchase result arrives later in
          // gotInventoryListener.
          mHelper.queryInventoryAsync(true, skuList, gotInventoryListener);

        }
      }
    });
  }

  @Override public void buy() {
    Log.i("PlayAdToDialog", "表示");

    // The result comes back through onActivityResult with request code 10001, where mHelper
    // processes it.
    mHelper.launchSubscriptionPurchaseFlow(this, "subscription", 10001, purchaseFinishedListener);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The superclass sees only results that the helper does not claim.
    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
