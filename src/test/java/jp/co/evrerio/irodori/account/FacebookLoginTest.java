package jp.co.evrerio.irodori.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.LoginHelpActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.model.UserStatus;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.launch;
import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Facebook sign-in screen cannot run here, so its answer to the app (the result FacebookActivity
 * returns) is built in the test and the Graph "me" request is answered in-process: every https
 * connection in this JVM either gets that answer or fails as with no network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FacebookLoginTest {
    private static final String GRAPH_ME = "test.graph.me";

    @BeforeClass
    public static void answerGraphInProcess() {
        if (System.getProperty(GRAPH_ME) != null) {
            return;
        }
        System.setProperty(GRAPH_ME, "");
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                return !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(final URL url) {
                        return new HttpURLConnection(url) {
                            @Override
                            public void connect() throws IOException {
                                if (!url.getHost().startsWith("graph.") || !url.getPath().endsWith("/me") || System.getProperty(GRAPH_ME).isEmpty()) {
                                    throw new IOException("no network: " + url.getHost());
                                }
                            }

                            @Override
                            public int getResponseCode() throws IOException {
                                connect();
                                return 200;
                            }

                            @Override
                            public InputStream getInputStream() throws IOException {
                                connect();
                                return new ByteArrayInputStream(System.getProperty(GRAPH_ME).getBytes("UTF-8"));
                            }

                            @Override
                            public OutputStream getOutputStream() throws IOException {
                                connect();
                                return new ByteArrayOutputStream();
                            }

                            @Override
                            public void disconnect() {
                            }

                            @Override
                            public boolean usingProxy() {
                                return false;
                            }
                        };
                    }
                };
            }
        });
    }

    @AfterClass
    public static void graphUnreachable() {
        System.setProperty(GRAPH_ME, "");
    }

    /** The SDK's state outlives each test's application; every test starts as a fresh install. */
    @Before
    public void signedOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** From the login screen: the Facebook result reaches the app, which registers and logs in with the token. */
    @Test
    public void facebookLoginFromLoginScreen() throws Exception {
        AppTestSupport.server();
        Activity login = launch();

        // Graph cannot be reached: the account is refused and the screen stays.
        System.setProperty(GRAPH_ME, "");
        signIn(login, "fb-token-1");
        toast(login.getString(R.string.string_error_facebook_account));
        assertNull(shadowOf(login).peekNextStartedActivity());

        // The SDK keeps the token it got; the user logs out of Facebook with the button and tries again.
        AccessToken.setCurrentAccessToken(null);
        System.setProperty(GRAPH_ME, "{\"id\":\"1001\",\"name\":\"Dan\"}");
        signIn(login, "fb-token-1");
        final SelectCategoryActivity main = next(login, SelectCategoryActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("fb-token-1", main.getIntent().getStringExtra("key_token"));
        assertEquals(1, AppPreference.getLoginType(main));
        assertEquals("fb-token-1", AppPreference.getAPIToken(main));
        assertTrue(AppPreference.getUserId(main) > 0);

        // The server knows the user by the token sent as X-FB-TOKEN; a Facebook account needs no mail check.
        dialog().findViewById(R.id.confirm_no).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreference.getUserStatus(main) == UserStatus.LOGGED_IN;
            }
        });
    }

    /** From the forgotten-password screen: after the login both it and the login screen below it close. */
    @Test
    public void facebookLoginFromHelpScreen() throws Exception {
        AppTestSupport.server();
        System.setProperty(GRAPH_ME, "{\"id\":\"1002\",\"name\":\"Eve\"}");
        Activity login = launch();
        login.findViewById(R.id.forgot_password).performClick();
        Activity help = next(login, LoginHelpActivity.class);
        signIn(help, "fb-token-2");
        SelectCategoryActivity main = next(help, SelectCategoryActivity.class);
        assertTrue(help.isFinishing());
        assertTrue(login.isFinishing());
        assertEquals("fb-token-2", AppPreference.getAPIToken(main));
    }

    /**
     * Taps the screen's Facebook button and returns to the screen what FacebookActivity returns
     * after a successful sign-in with the given access token.
     */
    private static void signIn(Activity screen, String token) throws Exception {
        screen.findViewById(R.id.facebook_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), started.requestCode);
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, screen.getString(R.string.facebook_app_id), "1001",
                Collections.singleton("public_profile"), null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600000L), new Date(), null);
        Method success = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        success.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) success.invoke(null, request, accessToken));
        ShadowToast.reset();
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    private static void toast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
