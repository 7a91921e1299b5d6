/*
 * Shows one native ad from the GN SDK inside a layout chosen by an XML attribute, and acts as the
 * listener for its own GNNativeAdRequest. The XML constructor reads the attributes, inflates the
 * layout, finds the icon, title and description views, and starts loading when its context is an
 * Activity. It then applies the optional icon size and text color. Each successful load queues
 * every received ad, takes one off the queue and binds it to the views, then reports its
 * impression. A stored boolean preference can hide the three views instead of showing an ad.
 */
package jp.co.evrerio.irodori.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adhelper.GNQueue;
import jp.co.evrerio.irodori.helper.LayoutUtility;
import jp.co.privonia.sdk.ads.nativead.GNNativeAd;
import jp.co.privonia.sdk.ads.nativead.GNNativeAdRequest;
import jp.co.privonia.sdk.ads.nativead.GNNativeAdRequestListener;

public class NativeAdView extends RelativeLayout implements GNNativeAdRequestListener {

    private GNNativeAdRequest adRequest;
    private String appId;
    private Context mContext;
    private TextView adTitle;
    private TextView adDescription;
    private ImageView adIcon;
    Runnable runnable;
    /**
     * Persists across loads: each onNativeAdsLoaded call adds all received ads but takes out only
     * one, so the rest stay queued for later loads.
     */
    private GNQueue queueAds = new GNQueue(100);
    /**
     * Zero means the attribute was absent, and the icon keeps the size from the layout.
     */
    private float customHeightDp = 0;
    Handler h = new Handler();
    /**
     * Null when the attribute is absent, in which case the text colors from the layout are kept.
     */
    private String customTextColor;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);

        // The TypedArray is recycled in the finally block, so it is released even if one of the
        // reads throws.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.NativeAdView, 0, 0);


        int layoutRes;

        try {
            appId = styledAttributes.getString(R.styleable.NativeAdView_nav_appId);
            customHeightDp = styledAttributes.getFloat(R.styleable.NativeAdView_nav_iconSizeDp, 0);
            customTextColor = styledAttributes.getString(R.styleable.NativeAdView_nav_textColor);
            // A custom layout must contain the ad_img, ad_title and ad_description ids, because
            // init and the later binding use those views.
            layoutRes = styledAttributes.getResourceId(R.styleable.NativeAdView_nav_layout, R.layout.native_ad_item);
        } finally {
            styledAttributes.recycle();
        }


        // With this view as root the layout is attached to it, and init searches the attached
        // hierarchy.
        View inflate = inflater.inflate(layoutRes, this);
        init(inflate);


        adRequest = new GNNativeAdRequest(mContext, appId);
        adRequest.setAdListener(this);
        // Any other context starts nothing here, so the ad loads only once loadAds(Activity) or
        // requestAd is called.
        if (mContext != null && mContext instanceof Activity)
            adRequest.loadAds((Activity) mContext);
        adRequest.setLogPriority(Log.INFO);

        if (customHeightDp > 0) {
            float newPixel = LayoutUtility.convertDpToPixel(customHeightDp, mContext);
            // The converted size is truncated to int and used for both width and height, so a
            // result of 96.7 gives a 96 by 96 px icon.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)newPixel, (int)newPixel);
            RelativeLayout.LayoutParams currentLp = (LayoutParams) adIcon.getLayoutParams();
            // The new params copy only the four margins from the inflated ones; any layout rules
            // on the old params are not carried over.
            lp.setMargins(currentLp.leftMargin,currentLp.topMargin,
                          currentLp.rightMargin,currentLp.bottomMargin);
            adIcon.setLayoutParams(lp);
        }

        if (customTextColor != null) {
            // An unparsable value such as "#12" makes parseColor throw, and both text views then
            // fall back to black.
            int color = Color.BLACK;
            try
            {
                color = Color.parseColor(customTextColor);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            adTitle.setTextColor(color);
            adDescription.setTextColor(color);
        }

    }

    private void init(View view)
    {
        adIcon = (ImageView) view.findViewById(R.id.ad_img);
        adTitle = (TextView) view.findViewById(R.id.ad_title);
        adDescription = (TextView) view.findViewById(R.id.ad_description);
    }

    /**
     * Also replaces the context that Glide, the preference lookup and requestAd use later.
     */
    public void loadAds(Activity activity) {
        this.mContext = activity;
        adRequest.loadAds(activity);
    }

    @Override
    public void onNativeAdsLoaded(GNNativeAd[] gnNativeAds) {

        // When the flag is true, no ad is queued or bound in this call; the views are only set to
        // GONE.
        boolean hideAds = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("hogehoge", false);
        if(hideAds){
            adTitle.setVisibility(View.GONE);
            adIcon.setVisibility(View.GONE);
            adDescription.setVisibility(View.GONE);
        }else {


        for (int i = 0; i < gnNativeAds.length; i++) {
            queueAds.enqueue(gnNativeAds[i]);
        }


        if (queueAds.size() > 0) {
            Object obj = queueAds.dequeue();
            // dequeue returns Object, so the instanceof check guards the cast.
            if (obj instanceof GNNativeAd) {
                GNNativeAd ad = (GNNativeAd) obj;
                // Glide loads the icon asynchronously into adIcon, tied to the current context.
                Glide.with(mContext).load(ad.icon_url).into(adIcon);
                adTitle.setText(ad.title);
                // The title is centered only while the ad has no description; the rule is
                // removed again for a later ad with one.
                if(ad.description.isEmpty()) {
                    RelativeLayout.LayoutParams  lp = (RelativeLayout.LayoutParams) adTitle.getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    adTitle.setLayoutParams(lp);
                } else {
                    RelativeLayout.LayoutParams  lp = (RelativeLayout.LayoutParams) adTitle.getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    adTitle.setLayoutParams(lp);
                }
                // An empty description hides its view, and the title is then centered as set
                // above.
                adDescription.setVisibility(ad.description.isEmpty() ? GONE : VISIBLE);
                adDescription.setText(ad.description);
                // Reported once for each ad bound to the views.
                ad.onTrackingImpression();

                this.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }

        } }
        }

    @Override
    public void onNativeAdsFailedToLoad() {
        // A failure is only logged; whatever ad is already shown stays on screen.
        Log.d("irodori_native", "Native Ads Failed to load");
    }

    @Override
    public boolean onShouldStartInternalBrowserWithClick(String s) {

        // Returns false for every URL passed in.
        return false;
    }

    public void requestAd() {
        adRequest.loadAds((Activity) mContext);
    }
}
