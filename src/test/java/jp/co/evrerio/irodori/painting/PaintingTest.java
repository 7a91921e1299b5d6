package jp.co.evrerio.irodori.painting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.ListCategoryImageActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.activity.SketchPaintingActivity;
import jp.co.evrerio.irodori.colorfill.SketchFillView;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.CircleColorHelper;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.model.MySketch;
import jp.co.evrerio.irodori.model.RecentCircleColor;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.evrerio.irodori.service.AutoSaveService;
import jp.co.evrerio.irodori.view.HSVColorPickerDialog;
import jp.co.mirezo.ezsql.Connection;

import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.AppTestSupport.pageTitled;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sketch coloured in the painter and saved under My works, and the painter's tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaintingTest {

    @Test
    public void coloursASketchAndSavesItUnderMyWorks() throws Exception {
        SketchPaintingActivity painter = openPainter();
        SketchFillView canvas = canvas(painter);
        // The user picks the fourth colour of the palette and taps inside the circle.
        tapItem(colours(painter, 0), 3);
        int colour = paletteColour(painter, 3);
        // The palette's circles keep their size from one draw to the next: the ring of the first.
        View first = colours(painter, 0).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.circleView);
        assertEquals(paletteColour(painter, 0), ring(first, 35));
        tap(canvas, 100, 100);
        waitPixel(canvas, 100, 100, colour);

        // Back saves the work and closes the painter.
        painter.onBackPressed();
        waitUntil(painter::isFinishing);

        MySketch work = new MySketch(Connection.getInstance()).getLatestMySketch();
        assertEquals(painter.getIntent().getLongExtra("sketch_id", 0), work.getSketchId());
        Bitmap layer = BitmapFactory.decodeFile(FileIO.getInstance(painter).getMYSketchPathInAppFolder(work.getFileSet().getFileNameColor()));
        assertEquals(colour, layer.getPixel(100, 100));
        assertEquals(colour, layer.getPixel(30, 100));
        // Outside the circle's line nothing is coloured.
        assertEquals(0, layer.getPixel(3, 3));
        assertTrue(AutoSaveService.readCacheSketchRaw(painter).isEmpty());

        // With its stroke layer lost, the work opens again blank on its outline.
        new File(FileIO.getInstance(painter).getMYSketchPathInAppFolder(work.getFileSet().getFileNameStroke())).delete();
        Intent open = new Intent(painter, SketchPaintingActivity.class).putExtra("my_sketch_id", work.getId()).putExtra("sketch_working_file", true);
        SketchPaintingActivity again = Robolectric.buildActivity(SketchPaintingActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, canvas(again).getOnlyColorLayerBitmap().getPixel(100, 100));
        assertEquals(0xFF000000, canvas(again).getWorkBitmap().getPixel(100, 21));
    }

    @Test
    public void undoRedoEyedropperEraserRecentColoursAndFavourite() throws Exception {
        SketchPaintingActivity painter = openPainter();
        SketchFillView canvas = canvas(painter);
        View undoRedo = painter.findViewById(R.id.undo_redo);
        int a = paletteColour(painter, 3);
        int b = paletteColour(painter, 5);

        // Two fills of the same region: undo takes back the last, redo puts it back.
        tapItem(colours(painter, 0), 3);
        tap(canvas, 100, 100);
        waitPixel(canvas, 100, 100, a);
        tapItem(colours(painter, 0), 5);
        tap(canvas, 100, 100);
        waitPixel(canvas, 100, 100, b);
        undoRedo.performClick();
        waitPixel(canvas, 100, 100, a);
        assertTrue(undoRedo.isSelected());
        undoRedo.performClick();
        waitPixel(canvas, 100, 100, b);
        assertFalse(undoRedo.isSelected());

        // The recent colours drawer, swiped in from the right edge, lists both, newest first;
        // tapping one paints with it. Back closes the drawer and stays in the painter.
        View drawer = painter.findViewById(R.id.recent_used_color);
        float hidden = drawer.getTranslationX();
        assertTrue(hidden > 0);
        int right = painter.findViewById(R.id.view_toolbar).getWidth();
        int[] at = new int[2];
        drawer.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        float y = at[1] + drawer.getHeight() / 2f;
        painter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right - 5, y, 0));
        painter.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, right - 150, y, 0));
        painter.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, right - 300, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, drawer.getTranslationX(), 0.01f);
        ArrayList<RecentCircleColor> recent = AppPreference.getRecentlyUsedCircleColor(painter);
        assertEquals(String.format("#%06X", b & 0xFFFFFF), recent.get(0).getColorCode());
        assertEquals(String.format("#%06X", a & 0xFFFFFF), recent.get(1).getColorCode());
        tapItem((RecyclerView) painter.findViewById(R.id.recently_used_color_recycler_view), 1);
        assertEquals(a, canvas.getCurrentPaintColor());
        // Its circles keep their size from one draw to the next as well.
        View newest = ((RecyclerView) painter.findViewById(R.id.recently_used_color_recycler_view)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.circleView);
        assertEquals(b, ring(newest, 20));
        painter.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(hidden, drawer.getTranslationX(), 0.01f);
        assertFalse(painter.isFinishing());

        tap(canvas, 100, 100);
        waitPixel(canvas, 100, 100, a);

        // The eyedropper (My palette is customisable) puts the colour under the finger on the
        // chosen palette button; an empty spot is refused.
        tapItem(colours(painter, 0), 5);
        painter.findViewById(R.id.color_picker_pen).performClick();
        tap(canvas, 3, 3);
        assertEquals(painter.getString(R.string.eye_dropper_mode_tap_in_empty_space_message), ShadowToast.getTextOfLatestToast());
        tap(canvas, 100, 100);
        assertFalse(painter.findViewById(R.id.color_picker_pen).isSelected());
        assertEquals(a, canvas.getCurrentPaintColor());
        assertEquals(a, paletteColour(painter, 5));

        // The eraser clears the region and is not a recent colour.
        painter.findViewById(R.id.icon_eraser).performClick();
        tap(canvas, 100, 100);
        waitPixel(canvas, 100, 100, 0);
        assertEquals(2, AppPreference.getRecentlyUsedCircleColor(painter).size());

        // The favourite toggle is kept in the sketch's row.
        long sketchId = painter.getIntent().getLongExtra("sketch_id", 0);
        painter.findViewById(R.id.favourite_section).performClick();
        assertTrue(sketch(sketchId).getIsFavourite());
        painter.findViewById(R.id.favourite_section).performClick();
        assertFalse(sketch(sketchId).getIsFavourite());
    }

    @Test
    public void gradientsHsvPickerAndZoom() throws Exception {
        SketchPaintingActivity painter = openPainter();
        SketchFillView canvas = canvas(painter);

        // A gradient chosen while a plain fill is still under way leaves that fill plain.
        tapItem(colours(painter, 0), 2);
        int plain = paletteColour(painter, 2);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        canvas.setCurrentPaintColor(plain, true, false);
        waitPixel(canvas, 100, 100, plain);
        waitUntil(canvas::getIsPainted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(plain, canvas.getWorkBitmap().getPixel(100, 170));

        // Linear gradient page: the fill runs from the colour at the top to its light blend.
        ViewPager modes = (ViewPager) painter.findViewById(R.id.color_palette_viewpager);
        modes.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        tapItem(colours(painter, 1), 3);
        int c = paletteColour(painter, 3);
        tap(canvas, 100, 100);
        waitPixel(canvas, 100, 100, c);
        waitUntil(() -> light(canvas, 100, 170) > light(canvas, 100, 30) + 100);

        // Radial gradient page: light in the middle, the colour towards the line.
        modes.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        tapItem(colours(painter, 2), 6);
        int d = paletteColour(painter, 6);
        tap(canvas, 100, 100);
        waitPixel(canvas, 100, 100, d);
        waitUntil(() -> light(canvas, 100, 100) > light(canvas, 100, 25) + 30);

        // Tapping the chosen colour again opens the HSV picker; the wheel sets hue and saturation.
        modes.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        tapItem(colours(painter, 0), 4);
        tapItem(colours(painter, 0), 4);
        HSVColorPickerDialog picker = (HSVColorPickerDialog) AppTestSupport.dialog();
        View wheel = picker.findViewById(R.id.color_wheel);
        tap(wheel, wheel.getWidth() - 20, wheel.getHeight() / 2f);
        View ok = picker.findViewById(R.id.ok_button);
        tap(ok, ok.getWidth() / 2f, ok.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(picker.isShowing());
        float[] hsv = new float[3];
        Color.colorToHSV(canvas.getCurrentPaintColor(), hsv);
        assertTrue(hsv[0] < 2 || hsv[0] > 358);
        assertTrue(hsv[1] > 0.8f);
        assertEquals(canvas.getCurrentPaintColor(), paletteColour(painter, 4));

        // A colour handed to the picker is left as it was by an edit there.
        float[] stored = {120f, 1f, 1f};
        picker.setOnSelectedColor(stored);
        picker.findViewById(R.id.reset_button).performClick();
        assertEquals(120f, stored[0], 0f);

        // Pinch zooms in; a drag then moves the zoomed picture and fills nothing.
        t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 90, 100, 0));
        canvas.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10));
        canvas.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 10));
        canvas.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 50));
        canvas.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 100, 0));
        assertEquals(5f, canvas.getScaleX(), 0.01f);
        float x = canvas.getX();
        // The finger keeps its place on the moving picture: 20 px to the right on the screen is 4
        // px in the picture at 5x, and the picture follows it.
        t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 0; i < 4; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 104, 100, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 104, 100, 0));
        assertEquals(x + 4 * 20, canvas.getX(), 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(d, canvas.getOnlyColorLayerBitmap().getPixel(100, 100));
    }

    /** The pixel dx to the right of a colour circle's centre, as its second draw shows it. */
    private static int ring(View circle, int dx) {
        Bitmap drawn = Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888);
        circle.draw(new Canvas(drawn));
        drawn.eraseColor(0);
        circle.draw(new Canvas(drawn));
        return drawn.getPixel(drawn.getWidth() / 2 + dx, drawn.getHeight() / 2);
    }

    /** Sum of the red, green and blue of a pixel of the picture as drawn (gradients included). */
    private static int light(SketchFillView canvas, int x, int y) {
        int p = canvas.getWorkBitmap().getPixel(x, y);
        return Color.red(p) + Color.green(p) + Color.blue(p);
    }

    private static MotionEvent pinch(long downTime, int action, float half) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100 - half;
        coords[0].y = coords[1].y = 100;
        coords[1].x = 100 + half;
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * From a login-less launch to the painter of the first sketch ("Circle") of the first
     * category.
     */
    static SketchPaintingActivity openPainter() throws Exception {
        AppTestSupport.server();
        SelectCategoryActivity main = AppTestSupport.withoutAccount();
        ViewPager categories = (ViewPager) main.findViewById(R.id.viewpager);
        categories.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        pageTitled(categories, R.id.first_text, "Shapes").findViewById(R.id.vg_cover).performClick();
        ListCategoryImageActivity list = next(main, ListCategoryImageActivity.class);
        pageTitled((ViewGroup) list.findViewById(R.id.favourite_viewpager), R.id.first, "Circle").findViewById(R.id.vg_cover).performClick();
        SketchPaintingActivity painter = next(list, SketchPaintingActivity.class);
        // The painter builds its canvas behind a short spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppTestSupport.draw(painter.getWindow().getDecorView(), "painter");
        return painter;
    }

    static SketchFillView canvas(Activity painter) {
        return (SketchFillView) ((FrameLayout) painter.findViewById(R.id.image_painting_container)).getChildAt(0);
    }

    /** The colour buttons of a palette page: 0 solid, 1 linear, 2 radial. */
    static RecyclerView colours(Activity painter, int page) {
        ViewPager pager = (ViewPager) painter.findViewById(R.id.color_palette_viewpager);
        String[] adapters = {"NormalColorAdapter", "LinearGradientAdapter", "RadialGradientAdapter"};
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i).findViewById(R.id.recycler_inside_viewpager);
            if (list.getAdapter().getClass().getSimpleName().equals(adapters[page])) {
                return list;
            }
        }
        throw new AssertionError("no page " + page);
    }

    /** The colour of a button of the palette the painter shows, as the DB holds it now. */
    static int paletteColour(Activity painter, int index) {
        return CircleColorHelper.getConvertedColor(new CircleColor(Connection.getInstance()).getColors(AppPreference.getSelectPaletteId(painter), "ASC").get(index));
    }

    static void tapItem(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        tap(list, item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f);
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void waitPixel(SketchFillView canvas, int x, int y, int colour) throws Exception {
        waitUntil(() -> canvas.getOnlyColorLayerBitmap().getPixel(x, y) == colour);
    }

    private static Sketch sketch(long id) {
        Sketch sketch = new Sketch(Connection.getInstance());
        sketch.setId(id);
        sketch.fetch();
        return sketch;
    }
}
