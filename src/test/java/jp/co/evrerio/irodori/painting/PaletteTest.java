/*
 * Drives the palette list from the painter under Robolectric with native graphics. Each test opens
 * the painter or the list, taps rows, settles the main looper and then reads several things: lock
 * icons, the lock state kept by ColorPaletteHelper, the result intent and the painter's canvas
 * colour. The tests lean on helpers from PaintingTest and on AppTestSupport.next, which returns
 * the activity started next. Palette ids travel as longs under the extra "color_palette_id", and
 * they are not row positions: row 1 yields id 2 and row 3 yields VIVID.
 */
package jp.co.evrerio.irodori.painting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.ListPaletteActivity;
import jp.co.evrerio.irodori.activity.SketchPaintingActivity;
import jp.co.evrerio.irodori.adapter.LinearGradientAdapter;
import jp.co.evrerio.irodori.adapter.RadialGradientAdapter;
import jp.co.evrerio.irodori.adapter.RecentlyUsedCircleColorAdapter;
import jp.co.evrerio.irodori.fragment.PlayAdToUnlockDialog;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.ColorPaletteHelper;
import jp.co.evrerio.irodori.model.CircleColor;
import jp.co.evrerio.irodori.model.RecentCircleColor;
import jp.co.evrerio.irodori.view.HSVColorPickerDialog;
import jp.co.privonia.gnadsdk.rewardvideo.GNSRewardVideoAd;

import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.painting.PaintingTest.canvas;
import static jp.co.evrerio.irodori.painting.PaintingTest.colours;
import static jp.co.evrerio.irodori.painting.PaintingTest.openPainter;
import static jp.co.evrerio.irodori.painting.PaintingTest.paletteColour;
import static jp.co.evrerio.irodori.painting.PaintingTest.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a palette in the painter; locked ones unlock through the reward dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaletteTest {
    /**
     * Palette ids as the app stores them. BASIC is the id checked for relocking, and VIVID is the
     * id behind row 3 of the list, as the premium case's result intent shows.
     */
    private static final long BASIC = 1, VIVID = 4;

    /**
     * Walks the whole reward path. The dialog appears under the tag "unlock_palette", and after
     * five seconds of looper time its play button works even without an ad. Pressing it unlocks
     * VIVID and relocks BASIC. The painter then receives the choice and paints with the palette's
     * first colour.
     */
    @Test
    public void unlocksALockedPaletteWithoutAnAdAndPaintsWithIt() throws Exception {
        SketchPaintingActivity painter = openPainter();
        painter.findViewById(R.id.icon_palette).performClick();
        ListPaletteActivity list = next(painter, ListPaletteActivity.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        // Row 0 is open by default, and an unlocked row hides its lock icon as INVISIBLE rather
        // than GONE.
        assertEquals(View.INVISIBLE, row(rows, 0).findViewById(R.id.lock_icon).getVisibility());
        assertEquals(View.VISIBLE, row(rows, 3).findViewById(R.id.lock_icon).getVisibility());

        // Vivid is locked: the reward dialog. The ad network has no ad, so after the wait the play
        // button unlocks the palette anyway.
        tapItem(rows, 3);
        DialogFragment unlock = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("unlock_palette");
        // Five seconds of virtual time on the main looper let the dialog's waiting period run out
        // before the button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View play = unlock.getView().findViewById(R.id.reward_video_play_button);
        assertTrue(play.isEnabled());
        // An ad load that fails after the wait leaves the button usable.
        Field ad = PlayAdToUnlockDialog.class.getDeclaredField("mReward");
        ad.setAccessible(true);
        ((GNSRewardVideoAd) ad.get(unlock)).loadRequest();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.isEnabled());
        // The click is handled on the main looper, and idling lets the dialog dismiss itself, so
        // isAdded turns false.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(unlock.isAdded());
        assertFalse(ColorPaletteHelper.checkIsPaletteLocked(list, VIVID));
        // At most three palettes stay unlocked: the oldest is locked again.
        assertTrue(ColorPaletteHelper.checkIsPaletteLocked(list, BASIC));
        // row() fetches the holder at position 3 again, so the icon reflects the rebind after the
        // unlock.
        assertEquals(View.INVISIBLE, row(rows, 3).findViewById(R.id.lock_icon).getVisibility());

        // Back to the painter with the palette chosen.
        list.onBackPressed();
        // Leaving by back still finishes the list with RESULT_OK, so back counts as a choice.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The list's request intent and its result intent are handed to the painter by hand
        // through the shadow.
        shadowOf(painter).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VIVID, AppPreference.getSelectPaletteId(painter));
        // After the result, the canvas starts on colour 0 of the newly chosen palette.
        assertEquals(paletteColour(painter, 0), canvas(painter).getCurrentPaintColor());
        // Vivid is not customisable: no eyedropper.
        assertEquals(View.INVISIBLE, painter.findViewById(R.id.color_picker_pen).getVisibility());
    }

    /**
     * Covers three list states in one test: unpaid billing, no network and the premium flag. Each
     * later state builds a fresh list through palettes(), so rows are bound under the new
     * conditions.
     */
    @Test
    public void buyingFailsOfflineIsRefusedAndPremiumOpensEveryPalette() throws Exception {
        // Billing answers unpaid: the palette stays locked and nothing is chosen.
        ListPaletteActivity list = palettes();
        tapItem((RecyclerView) list.findViewById(R.id.recycler_view), 3);
        DialogFragment unlock = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("unlock_palette");
        unlock.getView().findViewById(R.id.buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The "hogehoge" preference is the flag that opens every palette, and an unpaid answer
        // must leave it false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("hogehoge", false));
        assertTrue(ColorPaletteHelper.checkIsPaletteLocked(list, VIVID));
        // The list stays open because no palette was chosen.
        assertFalse(list.isFinishing());

        // Offline, a locked palette only tells so.
        ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadow report no connection to the list built next.
        shadowOf(cm).setActiveNetworkInfo(null);
        list = palettes();
        tapItem((RecyclerView) list.findViewById(R.id.recycler_view), 3);
        // No dialog is added under the unlock tag; only the network-error toast appears.
        assertNull(list.getSupportFragmentManager().findFragmentByTag("unlock_palette"));
        assertEquals(list.getString(R.string.message_network_error), ShadowToast.getTextOfLatestToast());

        // An open palette is chosen at once.
        tapItem((RecyclerView) list.findViewById(R.id.recycler_view), 1);
        // Tapping an open row finishes the list at once, and row 1 returns id 2.
        assertTrue(list.isFinishing());
        assertEquals(2, shadowOf(list).getResultIntent().getLongExtra("color_palette_id", 0));

        // With the premium flag the app's purchase code sets, locked palettes carry no lock and
        // are chosen at once.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("hogehoge", true).apply();
        // A new list is built so that its rows are bound after the flag is set.
        list = palettes();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        // With the flag, the lock icon view is absent from the row altogether rather than hidden,
        // so findViewById yields null.
        assertNull(row(rows, 3).findViewById(R.id.lock_icon));
        tapItem(rows, 3);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(VIVID, shadowOf(list).getResultIntent().getLongExtra("color_palette_id", 0));
    }

    /**
     * Selects colour 0 of the linear page, then delivers a result for palette id 10. Tapping the
     * same colour afterwards must only select it: no picker opens and the canvas switches to a
     * linear gradient.
     */
    @Test
    public void choosingAPaletteStartsAgainOnItsFirstPlainColour() throws Exception {
        SketchPaintingActivity painter = openPainter();
        ViewPager modes = (ViewPager) painter.findViewById(R.id.color_palette_viewpager);
        // Page 1 of the mode pager holds the linear gradient colours. Jumping there without a
        // smooth scroll and then idling lets its list bind before the tap.
        modes.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        tapItem(colours(painter, 1), 0);
        painter.findViewById(R.id.icon_palette).performClick();
        // peekNextStartedActivity leaves the intent in the queue; it serves only as the request
        // intent for receiveResult.
        Intent choose = shadowOf(painter).peekNextStartedActivity();
        shadowOf(painter).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("color_palette_id", 10L));
        shadowOf(Looper.getMainLooper()).idle();

        // The first linear colour is not selected any more: a tap selects it, and opens no picker.
        modes.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        tapItem(colours(painter, 1), 0);
        // A picker would open only for a colour that was already selected, so its absence shows
        // the selection was reset.
        assertFalse(ShadowDialog.getLatestDialog() instanceof HSVColorPickerDialog);
        assertTrue(canvas(painter).isLinearGradient());
    }

    /**
     * Each gradient adapter is built with a one-item list and then given a two-item list. Binding
     * position 1 succeeds only with the second list. The recent-colours adapter is handed the same
     * list object it was built with, and that list must still hold one item.
     */
    @Test
    public void colourListsShowTheListTheyAreGivenAgain() {
        Context context = RuntimeEnvironment.getApplication();
        // Red in HSV: hue 0 with full saturation and value.
        CircleColor red = new CircleColor();
        red.setH(0);
        red.setS(1);
        red.setV(1);
        ArrayList<CircleColor> two = new ArrayList<>(Arrays.asList(red, red));
        LinearGradientAdapter linear = new LinearGradientAdapter(context, new ArrayList<>(Arrays.asList(red)));
        RadialGradientAdapter radial = new RadialGradientAdapter(context, new ArrayList<>(Arrays.asList(red)));
        linear.setColors(two);
        radial.setColors(two);
        // The adapters are never attached to a RecyclerView; a bare FrameLayout is enough as the
        // parent for creating holders.
        FrameLayout parent = new FrameLayout(context);
        linear.bindViewHolder(linear.createViewHolder(parent, 0), 1);
        radial.bindViewHolder(radial.createViewHolder(parent, 0), 1);

        ArrayList<RecentCircleColor> recent = new ArrayList<>(Arrays.asList(new RecentCircleColor()));
        RecentlyUsedCircleColorAdapter used = new RecentlyUsedCircleColorAdapter(context, recent);
        used.setRecentlyUsedColorList(recent);
        assertEquals(1, recent.size());
    }

    /**
     * Scrolls the row into view and gives 100 ms of looper time for layout.
     * findViewHolderForAdapterPosition returns null for a row not laid out, which would end the
     * test with a NullPointerException here.
     */
    private static View row(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Starts the list directly with "selected_id" 10 and waits 100 ms so its rows are bound before
     * callers tap them.
     */
    private static ListPaletteActivity palettes() {
        Intent intent = new Intent().putExtra("selected_id", 10L);
        ListPaletteActivity list = Robolectric.buildActivity(ListPaletteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }
}
