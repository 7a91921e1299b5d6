/*
 * Robolectric tests for the bundled reward and banner ad components. The first test checks that
 * RewardConfig reads the manifest meta-data and that TestPromotionLayout builds its reward URLs
 * from the server URL, site id, campaign id, media id and user identifier, either loading them
 * into its WebView or opening them in another activity. The second test reaches GNAdLoader's
 * private constructor and methods by reflection, through the call and field helpers, with a
 * dynamic proxy listener that records each callback's method name so waitFor can wait on loads
 * that finish asynchronously.
 */
package jp.co.evrerio.irodori.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.BuildConfig;
import jp.co.privonia.gnadsdk.common.GNAdLogger;
import unnamed.MarketType;
import unnamed.PromotionLayoutBase;
import unnamed.RewardConfig;
import unnamed.TestPromotionLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's ad and reward SDK pieces on the stand-ins. GNAdLoader is only loaded from
 * the stand-in server in its test mode: its own address is the ad host's, which is never called.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * The application context, shared by both tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void rewardConfigAndPromotionLayoutReadTheManifest() throws Exception {
        // loadConfig must run before the getters, which read what it loaded.
        RewardConfig.loadConfig(app);
        assertEquals(MarketType.GOOGLE_PLAY, RewardConfig.getMarket());
        // Values are compared as strings because meta-data may store numbers.
        Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        assertEquals(String.valueOf(meta.get("SITE_ID")), RewardConfig.getSiteId());
        assertEquals(String.valueOf(meta.get("SITE_KEY")), RewardConfig.getSiteKey());
        assertFalse(RewardConfig.isTestMode());
        assertFalse(RewardConfig.isDevelopMode());

        // The offer wall: no advertising id here, so the page loads without one.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout is hosted in a real activity so it can start other activities.
        final TestPromotionLayout wall = new TestPromotionLayout(host);
        wall.setCampaignId(9);
        // The arguments become media_id=5 and identifier=user1 in the URL below.
        wall.showPromotionView(5, "user1");
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page loads asynchronously, so the test waits until a URL was handed to the
                // WebView.
                return shadowOf(wall.getWebView()).getLastLoadedUrl() != null;
            }
        });
        String url = shadowOf(wall.getWebView()).getLastLoadedUrl();
        assertEquals(BuildConfig.SERVER_URL + "/reward/r/" + RewardConfig.getSiteId() + "?campaign_id=9&identifier=user1&media_id=5", url);
        // Finishing the page by hand hides the layout's first child.
        shadowOf(wall.getWebView()).getWebViewClient().onPageFinished(wall.getWebView(), url);
        assertEquals(View.GONE, ((View) wall.getChildAt(0)).getVisibility());

        // A click campaign opens the page outside the app.
        wall.setClickCampaign(true);
        // With click campaigns on, the /reward/c/ URL is started as an activity instead of loaded,
        // reusing the campaign, media and identifier set above.
        wall.showPromotionView();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(BuildConfig.SERVER_URL + "/reward/c/" + RewardConfig.getSiteId() + "?campaign_id=9&identifier=user1&media_id=5", open.getDataString());

        // The reachability check runs through the bundled HTTP client; the stand-in has no such page.
        Method check = PromotionLayoutBase.class.getDeclaredMethod("checkConnect");
        check.setAccessible(true);
        assertFalse((Boolean) check.invoke(wall));
    }

    @Test
    public void bannerLoaderBuildsItsRequestAndReportsFailedLoads() throws Exception {
        AppTestSupport.server();
        // Loaded by name and built through its private constructor, since the test cannot reach
        // these types directly.
        Class<?> type = Class.forName("jp.co.privonia.gnadsdk.banner.GNAdLoader");
        Constructor<?> constructor = type.getDeclaredConstructor(GNAdLogger.class, Context.class);
        constructor.setAccessible(true);
        Object loader = constructor.newInstance(new GNAdLogger(), app);

        final List<String> results = new ArrayList<>();
        Class<?> listenerType = Class.forName("jp.co.privonia.gnadsdk.banner.GNAdLoadEventListener");
        // Every listener callback, whatever its name, is recorded in order in results.
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                results.add(method.getName());
                return null;
            }
        });

        // Without an app id nothing is requested.
        call(loader, "loadAd", listener);
        waitFor(results, 1);
        // Without an app id the loader reports loadFailed straight away.
        assertEquals("loadFailed", results.get(0));

        call(loader, "setAppId", "1234");
        call(loader, "setGeneration", 3);
        call(loader, "setLocale", "ja");
        // The three-letter locale does not replace "ja", as the assertion below checks.
        call(loader, "setLocale", "jpn");
        call(loader, "setTestMode", true);
        call(loader, "setTestSdkBaseUrl", BuildConfig.SERVER_URL + "/ad");
        // Builds adTagURL from the settings above; it is read back from the private field.
        call(loader, "setAdTagRequestURL");
        String url = (String) field(loader, "adTagURL");
        // Both zoneid and app_id come from the single setAppId value.
        assertTrue(url, url.startsWith(BuildConfig.SERVER_URL + "/ad?ver=2.1.5&zoneid=1234&app_id=1234&yield=1&"));
        assertTrue(url, url.contains("&GenerationID=3") && url.contains("&LocaleID=ja") && !url.contains("jpn"));

        // The stand-in server has no banners: each load fails and the next one runs again.
        call(loader, "loadAd", listener);
        // Each load adds one callback, so counts 2 and 3 mark the second and third loads
        // finishing.
        waitFor(results, 2);
        call(loader, "loadAd", listener);
        waitFor(results, 3);
        assertEquals("loadFailed", results.get(2));
    }

    private static void waitFor(final List<String> results, final int count) throws Exception {
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() >= count;
            }
        });
    }

    /**
     * Invokes the first declared method found with the given name and argument count; inherited
     * methods are not searched, and reflection unboxes Integer and Boolean for primitive
     * parameters.
     */
    private static void call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                m.invoke(target, args);
                return;
            }
        }
        // No declared method matched the name and argument count.
        throw new NoSuchMethodException(name);
    }

    private static Object field(Object target, String name) throws Exception {
        // Only fields declared on the runtime class itself are found.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
