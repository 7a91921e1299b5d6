/*
 * Runs the favourites screens end to end under Robolectric against the stub server, starting from
 * the home screen reached without an account. The favourite() helper marks catalogue rows in the
 * local database. Each step then taps a pager page found by its title and follows the started
 * activity with next(). The first test opens an unlocked sketch directly and a locked one through
 * the unlock dialog once its wait ends, then deletes a favourite after confirmation. The second
 * covers the empty-list toast and the refusal of a locked sketch while offline.
 */
package jp.co.evrerio.irodori.library;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.ListFavouriteImageActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.activity.SketchPaintingActivity;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.model.Category;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.mirezo.ezsql.Connection;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.idle;
import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.AppTestSupport.pageTitled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites open in the painter, a locked one through the reward dialog, and are removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavouritesTest {

    @Test
    public void opensLockedAndUnlockedFavouritesAndRemovesOne() throws Exception {
        // Each test starts the stub server before building the home screen, so the app's start-up
        // requests get answers.
        AppTestSupport.server();
        SelectCategoryActivity main = AppTestSupport.withoutAccount();

        // Two favourites as the painter's heart stores them; the hexagon is locked in the catalogue.
        Sketch circle = favourite("101");
        Sketch hexagon = favourite("106");
        // Checked up front so that each tap below is known to take its branch: 106 must go through
        // the unlock dialog, 101 straight to the painter.
        assertTrue(Constants.checkIsSketchLocked(main, 106));
        assertFalse(Constants.checkIsSketchLocked(main, 101));

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Index 1 of the ascending category list is the favourites tile; MyWorksTest uses index 0
        // for My works.
        Category favourites = new Category(Connection.getInstance()).getCategory("ASC").get(1);
        pageTitled(pager, R.id.first_text, favourites.getLocalizedName()).findViewById(R.id.vg_cover).performClick();
        ListFavouriteImageActivity list = next(main, ListFavouriteImageActivity.class);
        ViewPager sketches = (ViewPager) list.findViewById(R.id.favourite_viewpager);
        // Both rows marked by favourite() show, so the list reads the flag from the database when
        // it is built.
        assertEquals(2, sketches.getAdapter().getCount());

        // The unlocked circle opens the painter at once.
        pageTitled(sketches, R.id.first, circle.getLocalizedTitle()).findViewById(R.id.vg_cover).performClick();
        // Peeking leaves the intent queued, so next() can still build the painter from it.
        assertEquals(circle.getId(), shadowOf(list).peekNextStartedActivity().getLongExtra("sketch_id", 0));
        next(list, SketchPaintingActivity.class);

        // The locked hexagon asks for an ad; none loads, so play opens the painter this once.
        pageTitled(sketches, R.id.first, hexagon.getLocalizedTitle()).findViewById(R.id.vg_cover).performClick();
        // Lets pending main-thread work run so the dialog fragment is added before it is looked up
        // by its tag.
        idle(1);
        DialogFragment unlock = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("unlock_sketch");
        // Nothing was started: for a locked sketch the dialog stands between the tap and the
        // painter.
        assertNull(shadowOf(list).peekNextStartedActivity());
        View play = unlock.getDialog().findViewById(R.id.reward_video_play_button);
        assertFalse(play.isEnabled());
        // The dialog waits about four seconds for the ad before it lets the user go on.
        idle(4);
        assertTrue(play.isEnabled());
        play.performClick();
        Intent open = shadowOf(list).peekNextStartedActivity();
        assertEquals(hexagon.getId(), open.getLongExtra("sketch_id", 0));
        next(list, SketchPaintingActivity.class);
        // Playing without an ad opens the painter only this once; the sketch stays locked in the
        // catalogue.
        assertTrue(Constants.checkIsSketchLocked(list, 106));

        // Removing the circle from the favourites asks first.
        pageTitled(sketches, R.id.first, circle.getLocalizedTitle()).findViewById(R.id.image_delete_icon).performClick();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the work queued by the positive button before the row is read again.
        idle(0);
        // Reloads the record, so getIsFavourite reflects the database and not the flag favourite()
        // set in memory.
        circle.fetch();
        assertFalse(circle.getIsFavourite());
        // The adapter drops from 2 to 1 while the list stays open, so it refreshes in place.
        assertEquals(1, sketches.getAdapter().getCount());
    }

    @Test
    public void guardsTheEmptyListAndLockedSketchesOffline() throws Exception {
        AppTestSupport.server();
        SelectCategoryActivity main = AppTestSupport.withoutAccount();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        String title = new Category(Connection.getInstance()).getCategory("ASC").get(1).getLocalizedName();

        // No favourites yet: the tile only says so.
        pageTitled(pager, R.id.first_text, title).findViewById(R.id.vg_cover).performClick();
        // No activity was started, so the empty list is never opened.
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertEquals(main.getString(R.string.favorite_list_empty_message), ShadowToast.getTextOfLatestToast());

        // Offline, a locked favourite neither opens nor offers an ad.
        Sketch hexagon = favourite("106");
        pageTitled(pager, R.id.first_text, title).findViewById(R.id.vg_cover).performClick();
        ListFavouriteImageActivity list = next(main, ListFavouriteImageActivity.class);
        ConnectivityManager network = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cutting the network after the list is created means the app only sees no connection at
        // the tap.
        shadowOf(network).setActiveNetworkInfo(null);
        ViewPager sketches = (ViewPager) list.findViewById(R.id.favourite_viewpager);
        pageTitled(sketches, R.id.first, hexagon.getLocalizedTitle()).findViewById(R.id.vg_cover).performClick();
        idle(1);
        assertNull(list.getSupportFragmentManager().findFragmentByTag("unlock_sketch"));
        assertNull(shadowOf(list).peekNextStartedActivity());
        assertEquals(list.getString(R.string.message_network_error), ShadowToast.getTextOfLatestToast());
    }

    private static Sketch favourite(String sketchId) {
        // Builds the where clause from the id; get(0) throws if the seeded catalogue has no such
        // row.
        Sketch sketch = (Sketch) new Sketch(Connection.getInstance()).setWhere("sketch_id='" + sketchId + "'").fetchAll().get(0);
        sketch.setIsFavourite(true);
        // Writes the flag to the database, where the list activity reads it.
        sketch.update();
        return sketch;
    }
}
