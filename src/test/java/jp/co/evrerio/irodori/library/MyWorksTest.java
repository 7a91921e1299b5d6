/*
 * Runs the My works screens against the stub server. The work() helper saves real works, a
 * database row plus two layer files, and files() resolves those files so their deletion can be
 * checked. The first test continues a work in the painter, deletes one of two works and then the
 * last, which closes the list. The second test saves a work while the empty list is stopped and
 * drives the lifecycle by hand to show the list refreshing on return. remove() taps a page's
 * delete icon and confirms the dialog.
 */
package jp.co.evrerio.irodori.library;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.ListMyImageActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.activity.SketchPaintingActivity;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.Category;
import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.mirezo.ezsql.Connection;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.idle;
import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.AppTestSupport.pageTitled;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A saved work is continued in the painter from My works, then deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyWorksTest {

    @Test
    public void continuesAndDeletesAWork() throws Exception {
        AppTestSupport.server();
        SelectCategoryActivity main = AppTestSupport.withoutAccount();

        // Two works, so deleting one can show that the other's row and files survive.
        Sketch circle = sketch("101"), square = sketch("102");
        MySketch work = work(main, circle);
        File[] files = files(main, work), others = files(main, work(main, square));

        // Home, first tile: My works.
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Index 0 of the ascending category list is the My works tile.
        Category myWorks = new Category(Connection.getInstance()).getCategory("ASC").get(0);
        pageTitled(pager, R.id.first_text, myWorks.getLocalizedName()).findViewById(R.id.vg_cover).performClick();
        ListMyImageActivity works = next(main, ListMyImageActivity.class);
        ViewPager list = (ViewPager) works.findViewById(R.id.my_picture_viewpager);
        assertEquals(2, list.getAdapter().getCount());

        // Tapping the work continues it in the painter.
        pageTitled(list, R.id.first, circle.getLocalizedTitle()).findViewById(R.id.vg_cover).performClick();
        // The list starts the painter for a result; the work's id and the working-file flag tell
        // it to continue a saved work.
        Intent open = shadowOf(works).peekNextStartedActivityForResult().intent;
        assertEquals(work.getId(), open.getLongExtra("my_sketch_id", 0));
        assertTrue(open.getBooleanExtra("sketch_working_file", false));
        final SketchPaintingActivity painter = next(works, SketchPaintingActivity.class);
        // After the painter's start-up work has run it is still open, so loading the saved work
        // does not close it.
        idle(2);
        assertFalse(painter.isFinishing());
        painter.onBackPressed();
        // Back may finish the painter only after queued work, so the finish is polled rather than
        // checked once.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return painter.isFinishing();
            }
        });

        // Removing it asks first; yes deletes the row and both files, the other work stays.
        remove(list, circle);
        // One row of the two is left, and only the removed work's colour and stroke files are
        // gone.
        assertEquals(1, new MySketch(Connection.getInstance()).count());
        assertFalse(files[0].exists() || files[1].exists());
        assertTrue(others[0].exists() && others[1].exists());
        assertEquals(1, list.getAdapter().getCount());
        // The list stays open while any work is left.
        assertFalse(works.isFinishing());
        // Removing the last work closes the empty list.
        remove(list, square);
        assertEquals(0, new MySketch(Connection.getInstance()).count());
        // Removing the last work finishes the list activity instead of leaving it empty.
        assertTrue(works.isFinishing());
    }

    @Test
    public void showsAWorkMadeWhileTheEmptyListWasAway() throws Exception {
        AppTestSupport.server();
        SelectCategoryActivity main = AppTestSupport.withoutAccount();
        Category myWorks = new Category(Connection.getInstance()).getCategory("ASC").get(0);
        pageTitled((ViewPager) main.findViewById(R.id.viewpager), R.id.first_text, myWorks.getLocalizedName()).findViewById(R.id.vg_cover).performClick();
        // A controller instead of the activity, so the test can move it through its lifecycle
        // below.
        ActivityController<ListMyImageActivity> works = AppTestSupport.nextController(main, ListMyImageActivity.class);
        // An empty list shows the no-data message.
        assertEquals(View.VISIBLE, works.get().findViewById(R.id.data_notification).getVisibility());

        // A work saved while the empty list was in the background shows when it comes back.
        Sketch circle = sketch("101");
        work(main, circle);
        // Stop and restart stand in for going to the background and back; the work saved meanwhile
        // is only seen on this path.
        works.pause().stop().restart().resume();
        ViewPager list = (ViewPager) works.get().findViewById(R.id.my_picture_viewpager);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Once the list has rows the message turns INVISIBLE and the pager shows.
        assertEquals(View.INVISIBLE, works.get().findViewById(R.id.data_notification).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        remove(list, circle);
        assertTrue(works.get().isFinishing());
    }

    private static Sketch sketch(String sketchId) {
        return (Sketch) new Sketch(Connection.getInstance()).setWhere("sketch_id='" + sketchId + "'").fetchAll().get(0);
    }

    /** A work saved as the painter saves one: the row, then its colour and stroke layers. */
    private static MySketch work(Context context, Sketch sketch) {
        MySketch work = new MySketch(Connection.getInstance());
        // Both saves report success; asserting them stops the test here on a failed save instead
        // of at a later count.
        assertTrue(work.saveSketchFile(context, sketch.getId(), sketch.getSketchName(), new Date(), false));
        // A single bitmap serves as both layers; only the files' existence matters to these tests.
        Bitmap layer = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        layer.eraseColor(0xFFE53935);
        assertTrue(work.saveMySketchFiles(context, layer, layer));
        return work;
    }

    private static File[] files(Context context, MySketch work) {
        FileIO io = FileIO.getInstance(context);
        // Index 0 is the colour layer and index 1 the stroke layer, both resolved in the app
        // folder from the work's file set.
        File[] files = {new File(io.getMYSketchPathInAppFolder(work.getFileSet().getFileNameColor())),
                new File(io.getMYSketchPathInAppFolder(work.getFileSet().getFileNameStroke()))};
        // Both must exist at save time, so their absence later can only come from the delete.
        assertTrue(files[0].exists() && files[1].exists());
        return files;
    }

    private static void remove(ViewPager list, Sketch sketch) throws Exception {
        pageTitled(list, R.id.first, sketch.getLocalizedTitle()).findViewById(R.id.image_delete_icon).performClick();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Lets the work queued by the confirmation run before callers check rows, files or the
        // adapter.
        idle(0);
    }
}
