package jp.co.evrerio.irodori;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import jp.co.evrerio.irodori.activity.AppSplashActivity;
import jp.co.evrerio.irodori.activity.ListCategoryImageActivity;
import jp.co.evrerio.irodori.activity.LoginActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.model.Category;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.evrerio.irodori.service.SketchVersionCheckService;
import jp.co.mirezo.ezsql.Connection;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.draw;
import static jp.co.evrerio.irodori.AppTestSupport.next;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would on its first launch, against the stand-in server, and draws
 * each screen to target/screens/. The host's part only: it runs the service the app starts and
 * taps what a user taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartExample {

    @Test
    public void startsToTheMainScreen() throws Exception {
        AppTestSupport.server();
        final Activity splash = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
        draw(splash.getWindow().getDecorView(), "1-splash");

        // First launch: the splash downloads the sketches through the service it starts.
        Intent service = null;
        for (Intent started : shadowOf(splash).getAllStartedServices()) {
            if (started.getComponent() != null && SketchVersionCheckService.class.getName().equals(started.getComponent().getClassName())) {
                service = started;
            }
        }
        Robolectric.buildIntentService(SketchVersionCheckService.class, service).create().handleIntent();

        // Then the information dialog from the server; the user closes it.
        Dialog information = dialog();
        draw(information.getWindow().getDecorView(), "2-information");
        information.dismiss();

        Activity login = next(splash, LoginActivity.class);
        draw(login.getWindow().getDecorView(), "3-login");

        // The user goes on without an account.
        login.findViewById(R.id.use_app_without_logging).performClick();
        Activity main = next(login, SelectCategoryActivity.class);
        draw(main.getWindow().getDecorView(), "4-main");

        assertTrue(Sketch.areExistFiles(main));

        // The user swipes past the two fixed tiles (my works, favourites) to the first category
        // from the server and opens it.
        ArrayList<Category> categories = new Category(Connection.getInstance()).getCategory("ASC");
        assertTrue(categories.size() > 2);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        draw(main.getWindow().getDecorView(), "5-main-category");
        View tile = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.first_text);
            if (categories.get(2).getLocalizedName().equals(title.getText().toString())) {
                tile = pager.getChildAt(i).findViewById(R.id.vg_cover);
            }
        }
        tile.performClick();
        Activity category = next(main, ListCategoryImageActivity.class);
        draw(category.getWindow().getDecorView(), "6-category-sketches");
    }
}
