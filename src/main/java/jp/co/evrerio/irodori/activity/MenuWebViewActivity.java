/*
 * Shows a bundled HTML page in a WebView under a toolbar, choosing the contact or help page, its
 * icon and its text from the title passed in the intent. configureToolbar must run before
 * configureWebView, because it sets the static URL field that configureWebView loads. Links in the
 * page load inside the WebView, except the fixed mailto link. That link opens a mail app with a
 * set subject and a body listing device, model, SDK level and app version.
 */
package jp.co.evrerio.irodori.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.evrerio.irodori.R;

public class MenuWebViewActivity extends AppCompatActivity {

    /**
     * Not final: configureToolbar overwrites it with an asset path, and because it is static the
     * last chosen path carries over to later instances; a title matching neither page leaves it
     * unchanged.
     */
    public static String MENU_WEB_VIEW_KEY_SHOW_URL = "MENU_WEB_VIEW_KEY_SHOW_URL";
    public static final String MENU_WEB_VIEW_KEY_TITLE = "MENU_WEB_VIEW_KEY_TITLE";

    private ImageView titleIcon;
    private TextView titleView;
    private WebView webView;

    /**
     * Must equal the link in the page exactly, because shouldOverrideUrlLoading compares it by
     * string equality.
     */
    public static final String URL_MAIL_TO = "mailto:contact@company.example";
    public static final String INQUIRY_MAIL_TITLE = "IRO・DORI PlayStore";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_web_view);

        configureToolbar();
        configureWebView();
    }

    private void configureToolbar() {
        Intent intent = this.getIntent();

        final String title = intent.getStringExtra(MenuWebViewActivity.MENU_WEB_VIEW_KEY_TITLE);

        titleIcon = (ImageView) findViewById(R.id.page_icon);
        titleView = (TextView) findViewById(R.id.page_title);
        if(title != null){
            // The title is compared with localized string resources, so the caller must pass that
            // same resource text for a page to be chosen.
            if(title.equals(getString(R.string.notice_page_title))){
                titleIcon.setBackgroundResource(R.drawable.icon_inquiry);
                titleView.setText(title);
                MENU_WEB_VIEW_KEY_SHOW_URL = "file:///android_asset/contact.html";
            } else if(title.equals(getString(R.string.help_title))){

                titleIcon.setBackgroundResource(R.drawable.icon_help);
                titleView.setText(title);
                MENU_WEB_VIEW_KEY_SHOW_URL = "file:///android_asset/help.html";
            }
        }
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        // Hides the default action bar title, so only the custom icon and text view show the page
        // name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolBar.setNavigationIcon(R.drawable.icon_back);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void configureWebView() {
        webView = (WebView)findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        //長押しでコピーなどメニューは無視する
        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consuming the event here is what blocks the menu.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // True tells the WebView this client has handled the URL, so it does not load it;
                // only the mailto link takes that path, and every other URL gets the default
                // decision, which lets the WebView load it.
                boolean handledByThis = true;

                if(url.equals(URL_MAIL_TO)){
                    callMailApp(url);
                }
                else{
                    handledByThis = super.shouldOverrideUrlLoading(view, url);
                }

                return handledByThis;
            }
        });
        webView.loadUrl(MENU_WEB_VIEW_KEY_SHOW_URL);
    }

    /**
     * メールアプリを開く
     *
     * @param url メーラーへのリンク
     */
    private void callMailApp(final String url) {
        // アプリ情報を取得
        final PackageManager pm = getPackageManager();
        PackageInfo info;
        try {
            // The package info is read only for its versionName; if the lookup throws
            // NameNotFoundException, no mail is opened.
            info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);

            // お問い合わせフォッターを動的に出力
            final String osVersion = "device: " + Build.DEVICE;
            final String osName = "model: " + Build.MODEL;
            final String buildSdkInt = "SDK: " + Build.VERSION.SDK_INT;
            final String appVersion = "APPVER: " + info.versionName;


            final Intent intent = new Intent();
            // SENDTO with a mailto URI limits the app chooser to apps that handle mail.
            intent.setAction(Intent.ACTION_SENDTO);        /* アクションを設定 */
            intent.setData(Uri.parse(url));                /* 受信先アドレス。mailto:は必須 */
            intent.putExtra(Intent.EXTRA_SUBJECT, INQUIRY_MAIL_TITLE);/* メール件名 */
            // The body comes out as four lines, "device: …", "model: …", "SDK: …" and "APPVER: …",
            // each ending in a newline.
            intent.putExtra(Intent.EXTRA_TEXT, String.format(
                    "%s\n%s\n%s\n%s\n",
                    osVersion,
                    osName,
                    buildSdkInt,
                    appVersion));

            startActivity(intent);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            // No app on the device handles mailto:, so nothing is opened.
            e.printStackTrace();
        }


    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
