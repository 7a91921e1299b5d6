package jp.co.evrerio.common.gcm.activity;

import jp.co.evrerio.irodori.activity.AppSplashActivity;

/**
 * The screen a push notification opens: it starts the app the same way as the launcher.
 */
public class OpeningActivity extends AppSplashActivity {
}
