/*
 * Covers the painter's auto-save cache and the restore that the main screen offers on the next
 * launch, using PaintingTest's helpers to open the painter and tap the canvas. Every fill is a tap
 * at (100, 100), and the cache shows up only after the twenty-sixth. relaunch sets up the splash
 * activity again and follows it to the main screen, whose dialog offers the cached work. The
 * positive button reopens the painter on the same sketch with its colours. The negative button
 * removes the cache and its colour layer file, and starts nothing.
 */
package jp.co.evrerio.irodori.painting;

import android.app.Activity;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.activity.AppSplashActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.activity.SketchPaintingActivity;
import jp.co.evrerio.irodori.colorfill.SketchFillView;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.CacheSketch;
import jp.co.evrerio.irodori.service.AutoSaveService;

import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static jp.co.evrerio.irodori.painting.PaintingTest.canvas;
import static jp.co.evrerio.irodori.painting.PaintingTest.colours;
import static jp.co.evrerio.irodori.painting.PaintingTest.openPainter;
import static jp.co.evrerio.irodori.painting.PaintingTest.paletteColour;
import static jp.co.evrerio.irodori.painting.PaintingTest.tap;
import static jp.co.evrerio.irodori.painting.PaintingTest.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The painter's auto-save, and the restore offered by the main screen after a kill. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AutoSaveTest {

    @Test
    public void restoresTheColouringAfterThePainterIsKilled() throws Exception {
        SketchPaintingActivity painter = openPainter();
        tapItem(colours(painter, 0), 3);
        int colour = paletteColour(painter, 3);
        fills(painter, 26);
        // The raw cache must be non-empty before the relaunch, or the main screen would have
        // nothing to offer back.
        waitUntil(() -> !AutoSaveService.readCacheSketchRaw(painter).isEmpty());

        // The painter's process dies here; the next start offers the work back.
        SelectCategoryActivity main = relaunch();
        ((MaterialDialog) AppTestSupport.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        SketchPaintingActivity restored = next(main, SketchPaintingActivity.class);
        // Two seconds of idle time let the restored painter build its canvas and load the cached
        // layers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The defaults 0 and -1 differ, so a sketch_id missing on either side fails the check.
        assertEquals(painter.getIntent().getLongExtra("sketch_id", 0), restored.getIntent().getLongExtra("sketch_id", -1));
        assertEquals(colour, canvas(restored).getOnlyColorLayerBitmap().getPixel(100, 100));
        // Both the colour layer and the composed work bitmap must show the colour at the tapped
        // point.
        assertEquals(colour, canvas(restored).getWorkBitmap().getPixel(100, 100));
        assertTrue(canvas(restored).getIsPainted());
        // Once the restore has run, the cache reads as null.
        assertNull(AutoSaveService.readCacheSketch(restored));
    }

    @Test
    public void savesOnTheTwentySixthFillAndDiscardClearsTheCache() throws Exception {
        SketchPaintingActivity painter = openPainter();
        fills(painter, 25);
        // After twenty-five fills and a second of idle time there is still no cache, so within
        // that second the save waits on the fill count, not on the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(AutoSaveService.readCacheSketch(painter));
        fills(painter, 1);
        // The twenty-sixth fill makes the save, and it is polled because it completes later.
        waitUntil(() -> AutoSaveService.readCacheSketch(painter) != null);
        CacheSketch cache = AutoSaveService.readCacheSketch(painter);
        assertEquals(painter.getIntent().getLongExtra("sketch_id", 0), cache.getEntityId());
        // The painter was opened from a category sketch, so the cache records that sketch's id and
        // is not marked as one of the user's own works.
        assertFalse(cache.isMySketch());
        // The colour layer is a separate file named TmpFileName plus "c" in the app folder, and
        // its existence is polled on its own.
        File colourLayer = new File(FileIO.getInstance(painter).getMYSketchPathInAppFolder(AutoSaveService.TmpFileName + "c"));
        waitUntil(colourLayer::exists);

        SelectCategoryActivity main = relaunch();
        ((MaterialDialog) AppTestSupport.dialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Discarding removes both the cache entry and the layer file, and no activity is started.
        assertNull(AutoSaveService.readCacheSketch(main));
        assertFalse(colourLayer.exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Every tap hits the same point, so each fill colours the same region again.
     */
    private static void fills(Activity painter, int count) {
        SketchFillView canvas = canvas(painter);
        for (int i = 0; i < count; i++) {
            tap(canvas, 100, 100);
        }
    }

    /** The launcher again, as after the process was killed: the splash leads to the main screen. */
    private static SelectCategoryActivity relaunch() throws Exception {
        // setup takes the splash through create, start and resume, and next follows it to the main
        // screen it starts.
        Activity splash = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
        return next(splash, SelectCategoryActivity.class);
    }
}
