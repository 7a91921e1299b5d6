// Stand-in for the web view client of the reward ad SDK, which no registry serves: it tells the
// promotion view when a page starts and finishes loading.
package unnamed;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PromotionWebViewClient extends WebViewClient {
    private final PromotionLayoutBase owner;

    public PromotionWebViewClient(PromotionLayoutBase owner) {
        this.owner = owner;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        owner.onPromotionPageLoadStarted(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        owner.onPromotionPageLoadFinished(view, url);
    }
}
