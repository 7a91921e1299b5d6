/*
 * Extends MainActivity to act on the notification opt-in prompt and on leaving the app. Choosing
 * yes stores the opt-in, schedules the alarm through AlarmSender and starts push registration,
 * keeping the registrar so onDestroy can release it; choosing no only stores the opt-out. On exit,
 * unless a stored preference flag is true, an ad screen is opened for a result, and an OK result
 * from it finishes this activity.
 */
package jp.co.evrerio.irodori.activity;

import android.content.Intent;
import android.preference.PreferenceManager;

import jp.co.evrerio.common.gcm.NotificationRegister;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.fragment.GalleryProfileFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.receiver.AlarmSender;

public class SelectCategoryActivity extends MainActivity {

    /**
     * Null until the user opts in, so onDestroy checks before releasing it.
     */
    private NotificationRegister gcmRegister;

    /**
     * 通知閉じるボタンが押されたときの処理。
     */
    @Override
    protected void onClickNotificationClose() {
        super.onClickNotificationClose();
    }

    /**
     * 通知はいボタンが押されたときの処理。
     */
    @Override
    protected void onClickNotificationReceiveYes() {
        super.onClickNotificationReceiveYes();
        AppPreference.setReceiveNotification(this, true);

        AlarmSender.setAlarm(this);

        gcmRegister = new NotificationRegister(this);
        gcmRegister.handleRegistration();
    }

    /**
     * 通知いいえボタンが押されたときの処理。
     */
    @Override
    protected void onClickNotificationReceiveNo() {
        super.onClickNotificationReceiveNo();
        AppPreference.setReceiveNotification(this, false);
    }

    @Override
    protected void onDestroy() {

        // Releases the registrar only if the user opted in during this activity's life.
        if (gcmRegister != null) {
            gcmRegister.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void displayExitConfirmation() {

        // Read from the default shared preferences, with false when the key is absent, so the ad
        // path runs unless the key was stored as true.
        Boolean hoge = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getBoolean("hogehoge", false);

        if (!hoge) {
            Intent adIntent = new Intent(SelectCategoryActivity.this, AdDisplayActivity.class);

            boolean flagDisplayAd = false;
            // The ad screen receives false for FLAG_DISPLAY_AD together with the interstitial ID
            // taken from resources.
            adIntent.putExtra(Constants.FLAG_DISPLAY_AD, flagDisplayAd);
            adIntent.putExtra(Constants.DISPLAY_AD_APP_ID, getString(R.string.end_screen_interstitial_id));
            startActivityForResult(adIntent, Constants.AD_DISPLAY_ACTIVITY_CODE);
            // Inherited flag from MainActivity, cleared because another activity now covers this
            // one.
            isResumed = false;
        } else {
            super.displayExitConfirmation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the gallery profile request is passed to MainActivity; an OK result from the ad
        // screen finishes the app, and results for any other request code are dropped.
        if (requestCode == GalleryProfileFragment.REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == Constants.AD_DISPLAY_ACTIVITY_CODE && resultCode == RESULT_OK) {
            // 終了画面の広告から戻ったらアプリを終了する
            finish();
        }
    }
}
