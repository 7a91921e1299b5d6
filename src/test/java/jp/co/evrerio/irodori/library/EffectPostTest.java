/*
 * Robolectric tests, with native graphics so that pixels are really drawn, for what happens after
 * a sketch is coloured. painted opens a sketch from the category pager and fills it with one tap,
 * and share then taps share and lands on SelectEffectActivity with one saved sketch. One test
 * posts the work with effects and a long caption and checks the post and pixels on the server.
 * Another shares it without an account through a chooser and a file in the cache. The last two
 * check an early back press and EffectApplyView drawn on its own. tap sends a down/up pair and
 * idles, so clicks and posted work run before the next step.
 */
package jp.co.evrerio.irodori.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.ListCategoryImageActivity;
import jp.co.evrerio.irodori.activity.PostImageActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.activity.SelectEffectActivity;
import jp.co.evrerio.irodori.activity.SketchPaintingActivity;
import jp.co.evrerio.irodori.colorfill.SketchFillView;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.FileShareHelper;
import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.SketchEffect;
import jp.co.evrerio.irodori.model.UserStatus;
import jp.co.evrerio.irodori.view.EffectApplyView;
import jp.co.mirezo.ezsql.Connection;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.idle;
import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A coloured work goes through the effect screen, then is posted (logged in) or shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EffectPostTest {

    /**
     * The register and login calls use secret12 here, not the secret1 of the gallery tests.
     */
    @Test
    public void postsTheWorkWithItsCaption() throws Exception {
        AppTestSupport.server();
        AppTestSupport.register("poster@example.com", "secret12", "Poster");
        final SelectCategoryActivity main = AppTestSupport.login("poster@example.com", "secret12");
        // Closing the first-run notification question lets the app confirm the account.
        dialog().findViewById(R.id.confirm_no).performClick();
        // Posting needs the stored status to be LOGGED_IN, which is only set after the dialog
        // closes.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreference.getUserStatus(main) == UserStatus.LOGGED_IN;
            }
        });
        SelectEffectActivity effect = share(main);

        // A texture, the vignette and a new line colour from the picker.
        RecyclerView effects = (RecyclerView) effect.findViewById(R.id.effect_recycler_view);
        // Child 1 of the effect list is the texture used here.
        View brush = effects.getChildAt(1);
        // The point is the child's centre in the list's own coordinates, because the events go to
        // the list and not to the child.
        tap(effects, brush.getLeft() + brush.getWidth() / 2, brush.getTop() + brush.getHeight() / 2);
        effect.findViewById(R.id.vignette_button).performClick();
        effect.findViewById(R.id.color_picker).performClick();
        View picker = dialog().getWindow().getDecorView();
        View wheel = picker.findViewById(R.id.color_wheel);
        // Tapped three quarters across the wheel at half its height; the pixel check below expects
        // the outline's red to beat its green by more than 60.
        tap(wheel, wheel.getWidth() * 3 / 4, wheel.getHeight() / 2);
        // The click listener sits on the inner layout of the ok button.
        picker.findViewById(R.id.ok_button).findViewById(R.id.relative_layout).performClick();

        effect.findViewById(R.id.select_effect_confirm).performClick();
        PostImageActivity post = next(effect, PostImageActivity.class);
        EditText caption = (EditText) post.findViewById(R.id.caption_text);
        // The 16-character start is padded with x to 300 characters, past the 255 the post keeps.
        StringBuilder text = new StringBuilder("my first circle ");
        while (text.length() < 300) {
            text.append('x');
        }
        caption.setText(text);
        idle(1);
        // A flag set by the receiver, which is registered before posting so the broadcast cannot
        // be missed.
        final boolean[] reset = new boolean[1];
        LocalBroadcastManager.getInstance(post).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reset[0] = true;
            }
        }, new IntentFilter("action_timeline_reset"));
        post.findViewById(R.id.post_button).performClick();
        final PostImageActivity posting = post;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both are needed: the activity finishing alone does not show that the timeline
                // was told to reset.
                return posting.isFinishing() && reset[0];
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

        // The search needs no token; "first circle" is in the kept part of the caption.
        JsonArray found = search("first circle");
        assertEquals(1, found.size());
        JsonObject p = found.get(0).getAsJsonObject();
        // The caption keeps its first 255 characters.
        assertEquals(text.substring(0, 255), p.get("message").getAsString());
        String image = p.get("resourcePath").getAsString();
        // The uploaded image is stored under /images/post/.
        assertTrue(image, image.startsWith("/images/post/"));
        Bitmap posted = BitmapFactory.decodeStream(new URL(BuildConfig.SERVER_URL + image).openStream());
        // Decoded from the server's copy of the image, 200 pixels wide.
        assertEquals(200, posted.getWidth());
        // The outline took the picked pink, the vignette darkens the corner, the texture tints the rest.
        int line = posted.getPixel(100, 21), corner = posted.getPixel(3, 3), outside = posted.getPixel(100, 10);
        assertTrue(Integer.toHexString(line), Color.red(line) - Color.green(line) > 60);
        assertTrue(Color.red(outside) - Color.red(corner) > 40);
        // Plain white would have blue 255, so a value below 230 shows the texture's tint.
        assertTrue(Color.blue(outside) < 230);
    }

    @Test
    public void sharesTheWorkWithoutAnAccount() throws Exception {
        AppTestSupport.server();
        final SelectEffectActivity effect = share(AppTestSupport.withoutAccount());
        // Hiding the lines also disables the line colour picker.
        effect.findViewById(R.id.line_button).performClick();
        assertFalse(effect.findViewById(R.id.color_picker).isEnabled());
        effect.findViewById(R.id.select_effect_confirm).performClick();
        // The chooser starts only after the image has been written, so the test polls for it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(effect).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadowOf(effect).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is served through the app's FileProvider authority.
        assertEquals("jp.co.evrerio.irodori.provider", uri.getAuthority());
        // The provider maps the URI's last segment to a file in the cache's images directory.
        File png = new File(new File(effect.getCacheDir(), "images"), uri.getLastPathSegment());
        Bitmap shared = BitmapFactory.decodeFile(png.getPath());
        // The lines are hidden: the circle's outline at the top centre is no longer black.
        assertEquals(Color.WHITE, shared.getPixel(100, 21));

        // Back from the chooser the cache is cleared: a work shared next is drawn from its files.
        FileShareHelper helper = FileShareHelper.getInstance(effect);
        // The bitmap the helper holds while the chooser is open.
        Bitmap view = helper.getImage();
        // Delivers the chooser's result, which clears the helper's cache.
        shadowOf(effect).receiveResult(chooser, Activity.RESULT_OK, null);
        // "DESC" makes the first sketch the newest one, the work just shared.
        helper.setMySketch(new MySketch(Connection.getInstance()).getMySketches("DESC").get(0));
        // A different object shows the image was drawn again from the sketch's files.
        assertNotSame(view, helper.getImage());
    }

    @Test
    public void backRightAwayClosesTheEffectScreenBeforeItsViewsAreBuilt() throws Exception {
        AppTestSupport.server();
        SketchPaintingActivity painter = painted(AppTestSupport.withoutAccount());
        painter.findViewById(R.id.share_sketch_section).performClick();
        // A controller, rather than the started activity, lets the test drive pause, stop and
        // destroy itself.
        ActivityController<SelectEffectActivity> effect = AppTestSupport.nextController(painter, SelectEffectActivity.class);
        // Back within the first half second: the loading dialog closes and no views are built later.
        Dialog loading = ShadowDialog.getLatestDialog();
        effect.get().onBackPressed();
        effect.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // Gives delayed view building time to run, if it were still scheduled.
        idle(2);
        // The container is still empty, so nothing was built after the activity was destroyed.
        assertEquals(0, ((ViewGroup) effect.get().findViewById(R.id.painted_image_container)).getChildCount());
    }

    @Test
    public void aTextureAndVignetteGivenAtTheStartAreDrawn() {
        // A white 200 by 200 work with empty, transparent lines, so any colour change comes from
        // the effect.
        Bitmap work = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        work.eraseColor(Color.WHITE);
        Bitmap lines = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // FILTER_BRUSH is the texture, and the true flag turns on the vignette given at
        // construction.
        EffectApplyView view = new EffectApplyView(RuntimeEnvironment.getApplication(), work, lines, SketchEffect.FILTER_BRUSH, true);
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
        Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Draws straight onto a bitmap of the same size, so pixel coordinates match the work.
        view.draw(new Canvas(drawn));
        // The texture tints the white without blackening it; the vignette darkens the corner.
        int middle = drawn.getPixel(100, 100), corner = drawn.getPixel(3, 3);
        // Red above 150 means the white was tinted, not turned dark.
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 150);
        assertTrue(Color.red(middle) - Color.red(corner) > 40);
    }

    /** Opens the first sketch of the first category, fills it once and taps share. */
    private static SelectEffectActivity share(SelectCategoryActivity main) throws Exception {
        SketchPaintingActivity painter = painted(main);
        painter.findViewById(R.id.share_sketch_section).performClick();
        SelectEffectActivity effect = next(painter, SelectEffectActivity.class);
        idle(2);
        // Tapping share saved exactly one sketch to the local database.
        assertEquals(1, new MySketch(Connection.getInstance()).count());
        return effect;
    }

    /** Opens the first sketch of the first category and fills it once. */
    private static SketchPaintingActivity painted(SelectCategoryActivity main) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Jumps to pager index 2 without animation; idle(0) then lets the pages lay out.
        pager.setCurrentItem(2, false);
        idle(0);
        // The visible page is looked up by position, because ViewPager's child order need not
        // follow page order.
        current(pager).findViewById(R.id.vg_cover).performClick();
        ListCategoryImageActivity category = next(main, ListCategoryImageActivity.class);
        ViewPager sketches = (ViewPager) category.findViewById(R.id.favourite_viewpager);
        current(sketches).findViewById(R.id.vg_cover).performClick();
        SketchPaintingActivity painter = next(category, SketchPaintingActivity.class);
        idle(2);
        // The fill view is the first child of the painting container.
        final SketchFillView fill = (SketchFillView) ((ViewGroup) painter.findViewById(R.id.image_painting_container)).getChildAt(0);
        // One tap at the centre of the sketch fills that region; filling finishes asynchronously,
        // hence the wait.
        tap(fill, 100, 100);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fill.getIsPainted();
            }
        });
        return painter;
    }

    /**
     * Returns the child whose left edge, measured from the scroll position, is within half a page
     * of where a centred page would sit. For example, with a pager 360 wide, pages 300 wide,
     * scrollX 720 and a page at left 750: 750 − 720 − 30 = 0, under 150, so that page is chosen.
     * If no child is close enough, it falls back to child 0.
     */
    private static View current(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (Math.abs(page.getLeft() - pager.getScrollX() - (pager.getWidth() - page.getWidth()) / 2) < page.getWidth() / 2) {
                return page;
            }
        }
        return pager.getChildAt(0);
    }

    private static void tap(View view, float x, float y) {
        // Both events share down time t, with the up 50 ms later, so the view sees one short tap
        // at (x, y).
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Runs what the tap posted to the main looper before the caller goes on.
        idle(0);
    }

    private static JsonArray search(String keyword) throws Exception {
        // The keyword is form-encoded, so "first circle" is sent as first+circle. The request
        // carries no token.
        URL url = new URL(BuildConfig.SERVER_URL + "/v1/search/posts?keyword=" + URLEncoder.encode(keyword, "UTF-8"));
        JsonObject o = new JsonParser().parse(new InputStreamReader(url.openStream(), "UTF-8")).getAsJsonObject();
        // The matches are under "post" in the answer.
        return o.getAsJsonArray("post");
    }
}
