package unnamed;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * For SdkTest: the concrete promotion layout a host gets from the reward SDK (not in the tree).
 * makeLayout is package-private, so only a class of this package can supply it.
 */
public class TestPromotionLayout extends PromotionLayoutBase {

    public TestPromotionLayout(Context context) {
        super(context);
        makeLayout(context);
    }

    @Override
    void makeLayout(Context context) {
        loadpromotionProgress = new ProgressBar(context);
        promotionWebView = new WebView(context);
        addView(loadpromotionProgress);
        addView(promotionWebView);
    }

    public WebView getWebView() {
        return promotionWebView;
    }
}
