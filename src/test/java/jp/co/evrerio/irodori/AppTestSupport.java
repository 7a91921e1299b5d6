package jp.co.evrerio.irodori;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.activity.AppSplashActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.service.AutoSaveService;
import jp.co.evrerio.irodori.service.SketchVersionCheckService;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the host does for the app in tests: the stand-in server, the main looper, started activities. */
public final class AppTestSupport {
    private static StubServer server;

    private AppTestSupport() {
    }

    /** The stand-in server at BuildConfig.SERVER_URL, started once and emptied for each caller. */
    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            server = StubServer.start(Uri.parse(BuildConfig.SERVER_URL).getPort());
        }
        server.reset();
        return server;
    }

    /**
     * Launches the app as the launcher does: the splash, the sketch download it starts (run here as
     * the system would run the service), the information dialog (closed). Returns the screen the
     * splash leads to.
     */
    public static Activity launch() throws Exception {
        // A fresh process: FileProvider keeps the paths of the first data directory it saw.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // The system binds the painter's auto-save service when the painter asks for it.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AutoSaveService.class),
                Robolectric.buildService(AutoSaveService.class).create().get().onBind(null));

        final Activity splash = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
        for (Intent started : shadowOf(splash).getAllStartedServices()) {
            if (started.getComponent() != null && SketchVersionCheckService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(SketchVersionCheckService.class, started).create().handleIntent();
            }
        }
        dialog().dismiss();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(splash).getNextStartedActivity();
        Activity first = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return first;
    }

    /** Registers a user with the server as the sign-up screen does, mail confirmed. */
    public static void register(String mail, String password, String name) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.SERVER_URL + "/v1/register").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(("{\"user\":{\"userName\":\"" + name + "\",\"mailaddress\":\"" + mail
                + "\",\"password\":\"" + password + "\",\"platform\":\"2\"}}").getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        server.confirmMail(mail);
    }

    /** Launches the app and logs in on the login screen as a user does; returns the main screen. */
    public static SelectCategoryActivity login(String mail, String password) throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.input_email)).setText(mail);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return next(login, SelectCategoryActivity.class);
    }

    /** Launches the app and goes on without an account on the login screen; returns the main screen. */
    public static SelectCategoryActivity withoutAccount() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.use_app_without_logging).performClick();
        return next(login, SelectCategoryActivity.class);
    }

    /** Runs the main looper while background work (HTTP calls, services) finishes. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the image compressor has written both cached photos and its answers have reached the main thread. */
    public static void photosCompressed(Activity activity) throws Exception {
        final File cache = new File(activity.getCacheDir(), "luban_disk_cache");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().startsWith("me.shaohui.advancedluban")) {
                            return false;
                        }
                    }
                }
                return new File(cache, "compressed_cache_profile.jpeg").exists() && new File(cache, "compressed_cache_thumbnail.jpeg").exists();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity that {@code from} starts, checks its class and starts it. */
    public static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
        T activity = nextController(from, expected).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** As {@link #next}, for a test that drives the started activity's lifecycle itself. */
    public static <T extends Activity> ActivityController<T> nextController(final Activity from, Class<T> expected) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Waits for a dialog to show and returns it. */
    public static Dialog dialog() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Draws a view (an activity's decor view, a dialog's) to target/screens/NAME.png. */
    public static void draw(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** The pager's page whose title view shows the text. */
    public static View pageTitled(ViewGroup pager, int titleId, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (title.contentEquals(((TextView) pager.getChildAt(i).findViewById(titleId)).getText())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + title);
    }

    /** Runs the main looper's tasks due within the next seconds. */
    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
