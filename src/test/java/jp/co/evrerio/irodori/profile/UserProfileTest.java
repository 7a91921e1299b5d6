/*
 * Robolectric tests that drive another user's profile screen against a local stub server.
 * painterProfile must run first in each test: it registers two accounts through the server API,
 * makes "me" follow the painter, logs in through the UI and opens the painter's profile from the
 * timeline, filling the fields the tests then read. Each test acts through views and
 * MaterialDialogs, then checks the outcome by querying the server with my token, for example
 * through follows() or the painter's timeline. Fragments are found by class name plus a numeric
 * suffix that matches the order the screens are opened here: 1 for the painter's profile, 2 for
 * the follower list, 3 for my profile.
 */
package jp.co.evrerio.irodori.profile;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.MainActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.fragment.TimelineUserFollowerFragment;
import jp.co.evrerio.irodori.fragment.TimelineUserProfileFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.model.ReportReason;
import stubserver.StubServer;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static jp.co.evrerio.irodori.profile.MyProfileTest.api;
import static jp.co.evrerio.irodori.profile.MyProfileTest.login;
import static jp.co.evrerio.irodori.profile.MyProfileTest.loggedIn;
import static jp.co.evrerio.irodori.profile.MyProfileTest.post;
import static jp.co.evrerio.irodori.profile.MyProfileTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile, reached from a post's user link: follow, unfollow, report, block. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UserProfileTest {
    /**
     * Set by painterProfile; receivers is the local broadcast receiver count taken just before the
     * profile opens, so a closed profile can be shown to have unregistered its receivers.
     */
    private int myId, painterId, firstPost, secondPost, receivers;
    /**
     * My API token, used for every server-side check.
     */
    private String me;
    /**
     * Kept so a test can expire the app's session on the server.
     */
    private StubServer server;

    @Test
    public void followsUnfollowsAndReportsAPost() throws Exception {
        final SelectCategoryActivity main = painterProfile();
        final Fragment profile = main.getSupportFragmentManager().findFragmentByTag(TimelineUserProfileFragment.class.getName() + 1);
        final TextView button = (TextView) profile.getView().findViewById(R.id.edit_profile_btn);
        // On another user's profile this button toggles following, and it starts as unfollow
        // because painterProfile already followed the painter.
        assertEquals(main.getString(R.string.user_un_follow_text), button.getText().toString());

        // Unfollow asks first.
        button.performClick();
        // Idling lets the confirmation dialog show before dialog() fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for both the server's follow list and the button label, since the label can change
        // before or after the request completes.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return follows().size() == 0 && main.getString(R.string.user_follow_text).equals(button.getText().toString());
            }
        });
        // Follow does not.
        button.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return follows().size() == 1 && main.getString(R.string.user_un_follow_text).equals(button.getText().toString());
            }
        });

        // In the list tab the newest post's menu reports it. The follow reloads the profile,
        // which shows no loading layout and ignores tab taps until it ends, so the tab is tapped
        // again until the list shows.
        final RecyclerView list = (RecyclerView) profile.getView().findViewById(R.id.recycler_view);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Row 1 holds the tabs and row 2 the newest post, which is secondPost because it
                // was posted last.
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(2);
                if (row != null && row.itemView.findViewById(R.id.menu_btn) != null) {
                    return true;
                }
                // Taps the list tab and returns false, so waitUntil polls again until the reload
                // has ended and the tap takes effect.
                list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tab_list_frame).performClick();
                return false;
            }
        });
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.menu_btn).performClick();
        MaterialDialog report = (MaterialDialog) dialog();
        // The test expects the dialog's items in ReportReason order, so index 1 must be stored as
        // ReportReason.values()[1].
        report.setSelectedIndex(1);
        report.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return api("GET", "/v1/posts/" + secondPost, me, null).getAsJsonObject("post").has("reportReason");
            }
        });
        assertEquals(ReportReason.values()[1].getId(), api("GET", "/v1/posts/" + secondPost, me, null).getAsJsonObject("post").get("reportReason").getAsInt());
        // Only the reported post gains a reportReason; the older post is untouched.
        assertFalse(api("GET", "/v1/posts/" + firstPost, me, null).getAsJsonObject("post").has("reportReason"));

        // The painter's followers: me, with no follow button on my own row; a tap opens my profile.
        profile.getView().findViewById(R.id.followers_num).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The follower list is the second screen pushed, hence suffix 2.
        final RecyclerView followers = (RecyclerView) main.getSupportFragmentManager()
                .findFragmentByTag(TimelineUserFollowerFragment.class.getName() + 2).getView().findViewById(R.id.follow_list_recycler_view);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return followers.getChildCount() == 1;
            }
        });
        // A user's own row hides the follow button.
        assertEquals(View.GONE, followers.getChildAt(0).findViewById(R.id.follow_button).getVisibility());
        followers.getChildAt(0).findViewById(R.id.user_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening my profile pushes a third screen whose key_user_id argument must be my id.
        assertEquals(myId, main.getSupportFragmentManager().findFragmentByTag(TimelineUserProfileFragment.class.getName() + 3)
                .getArguments().getInt("key_user_id"));
    }

    @Test
    public void blockNeedsAReasonThenHidesTheUsersPosts() throws Exception {
        final SelectCategoryActivity main = painterProfile();
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag(TimelineUserProfileFragment.class.getName() + 1);

        // No reason chosen: refused, nothing sent.
        profile.getView().findViewById(R.id.user_menu).performClick();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast appears and the painter's timeline still has both posts, which shows no block
        // request reached the server.
        assertEquals(main.getString(R.string.error_select_block_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(2, api("GET", "/v1/users/" + painterId + "/timeline", me, null).getAsJsonArray("post").size());

        profile.getView().findViewById(R.id.user_menu).performClick();
        MaterialDialog block = (MaterialDialog) dialog();
        // Any chosen reason makes the block go through; index 0 is the first.
        block.setSelectedIndex(0);
        block.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // After a block the server returns none of the painter's posts to me.
                return api("GET", "/v1/users/" + painterId + "/timeline", me, null).getAsJsonArray("post").size() == 0;
            }
        });
        // Blocking also ends my follow of the painter.
        assertEquals(0, follows().size());

        // A second later the profile closes, and the timeline reloads without the painter's posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.do_block), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(TimelineUserProfileFragment.class.getName() + 1));
        // The closed profile no longer listens for updates.
        assertEquals(receivers, receivers(main));
        final View timeline = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_TIMELINE + 0).getView();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // isShown makes sure the timeline is visible again, not just that the row is
                // absent.
                return timeline.isShown() && painterRow(timeline) == null;
            }
        });
    }

    /** A block the server refuses (the session expired) closes the progress and leaves the menu usable. */
    @Test
    public void refusedBlockLeavesTheMenuUsable() throws Exception {
        final SelectCategoryActivity main = painterProfile();
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag(TimelineUserProfileFragment.class.getName() + 1);
        // Invalidates the token the app stored, so the server refuses the next request.
        server.expireToken(AppPreference.getAPIToken(main));
        profile.getView().findViewById(R.id.user_menu).performClick();
        MaterialDialog block = (MaterialDialog) dialog();
        block.setSelectedIndex(0);
        block.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.do_block_failure).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The latest dialog is the progress dialog, which must have been dismissed after the
        // failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        profile.getView().findViewById(R.id.user_menu).performClick();
        // A new dialog instance shows the menu opened again rather than staying stuck on the old
        // one.
        assertNotSame(block, dialog());
    }

    /** Me follows the painter, who posted twice; opens the painter's profile from my timeline and waits for its posts. */
    private SelectCategoryActivity painterProfile() throws Exception {
        // A fresh server per test, so ids and follows start empty.
        server = AppTestSupport.server();
        AppTestSupport.register("me@example.com", "pass1234", "Me");
        AppTestSupport.register("painter@example.com", "pass1234", "Painter");
        me = token("me@example.com", "pass1234");
        String painter = token("painter@example.com", "pass1234");
        // Login returns the numeric user id needed for follow and timeline paths.
        myId = api("POST", "/v1/login", null, login("me@example.com", "pass1234")).get("userId").getAsInt();
        painterId = api("POST", "/v1/login", null, login("painter@example.com", "pass1234")).get("userId").getAsInt();
        firstPost = post(painter, "cat");
        secondPost = post(painter, "dog");
        // Following through the API before the app logs in makes the painter's posts appear on my
        // timeline.
        api("POST", "/v1/me/follows/" + painterId, me, null);

        final SelectCategoryActivity main = loggedIn("me@example.com", "pass1234");
        main.findViewById(R.id.tab_timeline).performClick();
        final View timeline = main.findViewById(R.id.fragment_container);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return painterRow(timeline) != null;
            }
        });
        // Counted before the profile exists, so any receivers it registers come on top of this
        // baseline.
        receivers = receivers(main);
        painterRow(timeline).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final View profile = main.getSupportFragmentManager().findFragmentByTag(TimelineUserProfileFragment.class.getName() + 1).getView();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A post count of 2 with the loading layout gone means the profile has finished
                // loading.
                return "2".equals(((TextView) profile.findViewById(R.id.post_num)).getText().toString())
                        && profile.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
            }
        });
        assertEquals("Painter", ((TextView) profile.findViewById(R.id.toolbar_user_name)).getText().toString());
        return main;
    }

    /**
     * My follow list from the server, read from its "user" array.
     */
    private JsonArray follows() throws Exception {
        return api("GET", "/v1/me/follows/" + myId, me, null).getAsJsonArray("user");
    }

    /** How many receivers the app's local broadcasts reach. */
    private static int receivers(Context context) throws Exception {
        // Reads LocalBroadcastManager's private receiver map by reflection; its size is the number
        // of registered receivers, so this relies on that field name.
        Field registered = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        registered.setAccessible(true);
        return ((Map<?, ?>) registered.get(LocalBroadcastManager.getInstance(context))).size();
    }

    /** The first shown user name "Painter" under root, or null. */
    private static View painterRow(View root) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains "Painter", ignoring case, so
        // the loop filters by id and visibility.
        root.findViewsWithText(found, "Painter", View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getId() == R.id.user_name && v.isShown()) {
                return v;
            }
        }
        return null;
    }
}
