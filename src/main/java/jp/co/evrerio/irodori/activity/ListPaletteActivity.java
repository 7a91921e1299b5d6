/*
 * Lets the user pick a color palette and returns the chosen id to the caller as an activity
 * result. Locked palettes are unlocked by a rewarded ad or covered by a subscription. The
 * preference key "hogehoge", written by the billing listeners, decides both which adapter is built
 * and whether a tapped locked palette can be returned directly. The tapped palette is kept in
 * mColorPalette so the dialog callbacks and setSelectedPalette know which one to unlock or return.
 * finish() and onBackPressed() both pass through setSelectedPalette, so leaving the screen returns
 * the last tapped palette whenever it is not locked.
 */
package jp.co.evrerio.irodori.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.ChildPaletteAdapter;
import jp.co.evrerio.irodori.adapter.SelectPaletteAdapter;
import jp.co.evrerio.irodori.fragment.PlayAdToUnlockDialog;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.ColorPaletteHelper;
import jp.co.evrerio.irodori.helper.InternetConnectivityCheck;
import jp.co.evrerio.irodori.helper.RecyclerItemClickListener;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.ColorPalette;
import jp.co.evrerio.irodori.util.IabHelper;
import jp.co.evrerio.irodori.util.IabResult;
import jp.co.evrerio.irodori.util.Inventory;
import jp.co.evrerio.irodori.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class ListPaletteActivity extends SelectPaletteActivity implements PlayAdToUnlockDialog.UnLockListener {
  /**
   * Last tapped palette; null until the first tap, which setSelectedPalette checks for.
   */
  private ColorPalette mColorPalette;
  private ToastPresenter mToastPresenter;
  private PlayAdToUnlockDialog dialog;
  private final String APP_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
  /**
   * Stays null until setup() runs; buy() and onActivityResult use it without a check.
   */
  private IabHelper mHelper;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mToastPresenter = new ToastPresenter(getApplicationContext());
  }

  @Override protected SelectPaletteAdapter createAdapter() {
    SelectPaletteAdapter mAdapter;
    // A missing key reads as false, so without a recorded subscription the ChildPaletteAdapter is
    // built.
    Boolean hoge = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("hogehoge", false);
    if (!hoge) {
      mAdapter = new ChildPaletteAdapter(this, colorPalettes, selectedId);
    } else {
      mAdapter = new SelectPaletteAdapter(this, colorPalettes, selectedId);
    }
    return mAdapter;
  }

  @Override protected void addOnItemTouchListenerOnRecyclerView() {
    // Reads the same key again. The cast below holds only while this value matches the one
    // createAdapter read, because only then is adapter a ChildPaletteAdapter.
    Boolean hoge = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("hogehoge", false);
    if (!hoge) {
      ((ChildPaletteAdapter) adapter).setLockedService(true);
    }
    colorRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, colorRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        // Stored before the lock check so the unlock callbacks and setSelectedPalette work on this
        // palette.
        mColorPalette = colorPalettes.get(position);
        if (ColorPaletteHelper.checkIsPaletteLocked(ListPaletteActivity.this, colorPalettes.get(position).getId())) {
          // With the subscription flag set, a locked palette is returned directly. The finish()
          // that follows calls setSelectedPalette, which sees the palette is still locked and so
          // leaves this result alone.
          if (hoge) {
            Intent intent = new Intent();
            intent.putExtra("color_palette_id", mColorPalette.getId());
            setResult(RESULT_OK, intent);
            finish();
          } else {
            if (InternetConnectivityCheck.isConnected(ListPaletteActivity.this)) {
              // false selects the palette variant of the dialog; the sketch screen passes true.
              dialog = PlayAdToUnlockDialog.getNewInstance(false);
              FragmentManager manager = getSupportFragmentManager();
              dialog.show(manager, "unlock_palette");
            } else {
              mToastPresenter.showShortToast(getString(R.string.message_network_error));
            }
          }
        } else {
          // Sets the result for the unlocked palette; finish() then sets the same result a second
          // time.
          setSelectedPalette();
          finish();
        }
      }

      @Override
      public void onItemLongClick(View view, int position) {
      }
    }));

  }

  @Override
  public void onRewardedWithReward() {
    // Both the reward and the ad-unavailable cases unlock the palette, so a missing ad never
    // blocks it.
    unLockPaletteSuccessful();
  }

  /**
   * A load failure does nothing, and the palette stays locked.
   */
  @Override public void onFailToLoadWithError(String error) {

  }

  @Override public void onAdUnavailableUnLockItem() {
    unLockPaletteSuccessful();
  }

  /**
   * Unlocks and selects the palette and saves the selection, then redraws the list. It does not
   * finish, so the user stays on the screen and can then tap or go back to return the palette.
   */
  private void unLockPaletteSuccessful() {
    AppPreference.unLockColorPalette(this, mColorPalette.getId());
    selectedId = mColorPalette.getId();
    adapter.setSelectedId(selectedId);
    AppPreference.setSelectPaletteId(this, selectedId);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onBackPressed() {
    // Must run before super.onBackPressed(), which ends the activity, so the result is in place
    // first.
    setSelectedPalette();
    super.onBackPressed();
  }

  @Override
  public void finish() {
    // Every close path passes through here, so a tapped unlocked palette is always returned.
    setSelectedPalette();
    super.finish();
  }

  /**
   * Only a successful "subscription" purchase sets the flag; the adapter type changes only when
   * the adapter is next created.
   */
  IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
      Log.i("PlayAdToDialog", "購入");
      if (!result.isFailure()) {
        // 購入成功
        if (info.getSku().equals("subscription")) {
          Log.i("PlayAdToDialog", "成功");
          Toast.makeText(ListPaletteActivity.this, "成功", Toast.LENGTH_SHORT).show();

          SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ListPaletteActivity.this);
          sharedPref.edit().putBoolean("hogehoge", true).apply();

        }
      }
    }
  };


  IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {

      // Ignores a query result that arrives after the helper is gone.
      if (mHelper != null){
        if (!result.isFailure()) {
          // エラーが帰ってこなかった場合
          Purchase premium = inv.getPurchase("subscription");

          // getPurchase() が存在する場合は商品の購入がされている証拠なのでこの値を元に 自動更新の有無を確認する
          if ( premium != null ){
            try {
              //自動更新の有無のキーは「autoRenewing」なので、このキーで値を取得
              JSONObject j = new JSONObject(premium.getOriginalJson());
              // A missing or non-boolean autoRenewing throws JSONException; the empty catch keeps
              // the earlier flag.
              boolean autoRenewing = j.getBoolean("autoRenewing");

              SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ListPaletteActivity.this);
              // Stores the renewal state, so a listed subscription that no longer renews writes
              // false.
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
          // The query result comes back later in gotInventoryListener.
          mHelper.queryInventoryAsync(true, skuList, gotInventoryListener);

        }
      }
    });
  }
  @Override public void buy() {
    Log.i("PlayAdToDialog", "表示");

    // Request code 10001 is matched when the result comes back through onActivityResult.
    mHelper.launchSubscriptionPurchaseFlow(this, "subscription", 10001, purchaseFinishedListener);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results that the helper does not claim go on to the superclass.
    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
  /**
   * Sets RESULT_OK only for a tapped, unlocked palette. Otherwise the result stays as before,
   * which is the default cancel or a result that was set earlier.
   */
  private void setSelectedPalette() {
    if (mColorPalette != null && !ColorPaletteHelper.checkIsPaletteLocked(this, mColorPalette.getId())) {
      Intent intent = new Intent();
      intent.putExtra("color_palette_id", mColorPalette.getId());
      setResult(RESULT_OK, intent);
    }
  }
}
