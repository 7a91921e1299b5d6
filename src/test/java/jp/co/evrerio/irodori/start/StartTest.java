/*
 * Robolectric tests of app start-up: routing from the splash, the information dialog, catalogue
 * locks and sketch downloads, and CategoryParser's handling of bad entries. Tests start from
 * server() and move between activities with AppTestSupport's launch and next. checkService finds
 * the SketchVersionCheckService intent a splash started, and some tests then run that service
 * synchronously with Robolectric, so its effects are in place before the assertions. Started
 * services are cleared before each new splash so the lookup only sees that splash's request.
 */
package jp.co.evrerio.irodori.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.AppSplashActivity;
import jp.co.evrerio.irodori.activity.LoginActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.network.CategoryParser;
import jp.co.evrerio.irodori.network.JsonCategory;
import jp.co.evrerio.irodori.service.SketchVersionCheckService;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.launch;
import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.AppTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash downloads the catalogue, shows the information dialog and routes on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void secondLaunchGoesStraightToTheMainScreen() throws Exception {
        server();
        // A first launch lands on the login screen.
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);
        // Skipping login leads to the main screen and finishes the first run.
        login.findViewById(R.id.use_app_without_logging).performClick();
        next(login, SelectCategoryActivity.class);

        // Next launch: sketches present, no check due, information already seen.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
        // No catalogue check is started when none is due.
        assertNull(checkService(splash));
        next(splash, SelectCategoryActivity.class);
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("information_dialog"));

        // The catalogue is checked again once 28 full days have passed since the last check.
        long day = 24L * 60 * 60 * 1000;
        // With day at 86,400,000 ms, this sets the last check a minute short of 28 days ago, so no
        // check starts; the next line sets it a minute past, and a check starts.
        AppPreference.setDownloadCheckTimestamp(app, new Date().getTime() - 28 * day + 60000);
        assertNull(checkService(Robolectric.buildActivity(AppSplashActivity.class).setup().get()));
        AppPreference.setDownloadCheckTimestamp(app, new Date().getTime() - 28 * day - 60000);
        assertTrue(checkService(Robolectric.buildActivity(AppSplashActivity.class).setup().get()) != null);
    }

    @Test
    public void informationDialogOffersTheUpdateOnlyToOlderVersions() throws Exception {
        server();
        AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
        // Runs the check service synchronously with the splash's own intent; once it has run, the
        // information dialog is up.
        Robolectric.buildIntentService(SketchVersionCheckService.class, checkService(splash)).create().handleIntent();
        Dialog information = dialog();
        // The update button is hidden because the installed version is not older.
        assertEquals(View.GONE, information.findViewById(R.id.update_button_container).getVisibility());
        information.findViewById(R.id.icon_back).performClick();
        next(splash, LoginActivity.class);
        // Closing the dialog records information version 1 as seen.
        assertEquals(1, AppPreference.getInformationVersion(app));

        // An installed version older than the server's app_version_code, and unseen information.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Version code 0 is older than the server's, so the update offer should appear.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        // Marking the information unseen makes the dialog show again without running the check.
        AppPreference.setInformationVersion(app, 0);
        final AppSplashActivity again = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
        information = dialog();
        assertEquals(View.VISIBLE, information.findViewById(R.id.update_button_container).getVisibility());
        information.findViewById(R.id.update_button).performClick();
        Intent store = shadowOf(again).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.evrerio.irodori", store.getDataString());
        // The dialog is dismissed so the splash can move on to login.
        information.dismiss();
        next(again, LoginActivity.class);
    }

    @Test
    public void catalogueSetsLocksAndDownloadsUpdatedFiles() throws Exception {
        server();
        // A lock left by an older catalogue is lifted when the server no longer locks the sketch.
        AppPreference.lockSketch(app, 101);
        launch();
        assertEquals(Arrays.asList(106L, 112L), AppPreference.getLockedSketches(app));
        assertEquals(1, AppPreference.getDownloadSketchVersion(app));

        // Stored catalogue older than the server's: sketch 101 is listed in update_files.
        File circle = sketch("sb_circle"), star = sketch("sb_star"), square = sketch("sb_square");
        // Keeps the original size so the re-download can be checked against it.
        long size = circle.length();
        spoil(circle);
        spoil(star);
        assertTrue(square.delete());
        // Version 0 makes the stored catalogue older than the server's, so the check looks at
        // update_files.
        AppPreference.setDownloadSketchVersion(app, 0);
        AppPreference.setAutoUpdateSketches(app, true);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
        Robolectric.buildIntentService(SketchVersionCheckService.class, checkService(splash)).create().handleIntent();
        next(splash, LoginActivity.class);
        // The circle comes back at its original size, the deleted square is re-created, and the
        // star keeps its one spoiled byte.
        assertEquals(size, circle.length());
        assertTrue(square.isFile());
        assertEquals(1, star.length());
        assertEquals(1, AppPreference.getDownloadSketchVersion(app));
    }

    @Test
    public void aCategoryThatCannotBeReadKeepsTheOnesBeforeIt() throws Exception {
        // The difficulty 1.5 makes category 2 unreadable; category 1, which comes before it, is
        // still returned.
        JSONObject catalogue = new JSONObject("{\"categories\": [{\"id\": \"1\", \"sketches\": []},"
                + " {\"id\": \"2\", \"sketches\": [{\"id\": \"201\", \"difficulty\": 1.5}]}]}");
        List<JsonCategory> categories = new CategoryParser(catalogue).getCategories();
        assertEquals(1, categories.size());
        assertEquals("1", categories.get(0).getCategoryId());
    }

    private File sketch(String name) {
        return new File(FileIO.getInstance(app).getSketchPathInAppFolder(name));
    }

    /**
     * Overwrites the file with the single byte 'x', leaving its length at 1.
     */
    private static void spoil(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write('x');
        out.close();
    }

    /**
     * Returns the first started intent aimed at SketchVersionCheckService, or null; intents
     * without a component are skipped.
     */
    private static Intent checkService(Activity splash) {
        for (Intent started : shadowOf(splash).getAllStartedServices()) {
            if (started.getComponent() != null && SketchVersionCheckService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }
}
