/*
 * Exercises the follower and following lists of the profile tab against the server from
 * AppTestSupport.server(). Users and follows are arranged through MyProfileTest's HTTP helpers,
 * and the app is logged in through profileTab and driven by clicks. Fragments are found by class
 * name plus a numeric suffix: 0 for the profile tab, 1 for the lists and 2 for a profile opened
 * from a list. Local work settles with a looper idle, and anything that reaches the server is
 * awaited with waitUntil.
 */
package jp.co.evrerio.irodori.profile;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.MainActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.fragment.ProfileUserProfileFragment;
import jp.co.evrerio.irodori.fragment.ViewFollowedUserFragment;
import jp.co.evrerio.irodori.fragment.ViewFollowerFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import stubserver.StubServer;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static jp.co.evrerio.irodori.profile.MyProfileTest.api;
import static jp.co.evrerio.irodori.profile.MyProfileTest.login;
import static jp.co.evrerio.irodori.profile.MyProfileTest.profileTab;
import static jp.co.evrerio.irodori.profile.MyProfileTest.token;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The follower and following lists of the profile tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FollowListTest {

    @Test
    public void followsBackFromTheFollowerListAndOpensAProfile() throws Exception {
        StubServer server = AppTestSupport.server();
        AppTestSupport.register("me@example.com", "pass1234", "Me");
        AppTestSupport.register("fan@example.com", "pass1234", "Fan");
        AppTestSupport.register("friend@example.com", "pass1234", "Friend");
        final String me = token("me@example.com", "pass1234");
        // Each id comes from a fresh login, whose response body carries userId.
        final int myId = id("me@example.com"), fanId = id("fan@example.com");
        // A POST to /v1/me/follows/{id} with a user's token makes that user follow id; here the
        // fan follows me.
        api("POST", "/v1/me/follows/" + myId, token("fan@example.com", "pass1234"), null);
        api("POST", "/v1/me/follows/" + id("friend@example.com"), me, null);

        final SelectCategoryActivity main = profileTab("me@example.com", "pass1234");
        main.findViewById(R.id.followers_num).performClick();
        final RecyclerView followers = list(main, ViewFollowerFragment.class.getName() + 1, 1);
        final TextView button = (TextView) followers.getChildAt(0).findViewById(R.id.follow_button);
        assertEquals("Fan", ((TextView) followers.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
        assertEquals(main.getString(R.string.user_follow_text), button.getText().toString());

        // Follow back, then unfollow through the confirmation.
        button.performClick();
        // Both conditions must hold: the server records two follows for me and the button has
        // switched to the unfollow label.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return following(me, myId).size() == 2 && main.getString(R.string.user_un_follow_text).equals(button.getText().toString());
            }
        });
        // Unfollowing asks for confirmation first. The dialog shows after an idle, and its
        // positive button confirms.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return following(me, myId).size() == 1 && main.getString(R.string.user_follow_text).equals(button.getText().toString());
            }
        });

        // A tap on the name opens the fan's profile.
        followers.getChildAt(0).findViewById(R.id.user_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The profile opened from the list is tagged with suffix 2, one above the list's 1, and
        // carries the user id under "key_user_id".
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag(ProfileUserProfileFragment.class.getName() + 2);
        assertEquals(fanId, profile.getArguments().getInt("key_user_id"));
        assertEquals("Fan", ((TextView) profile.getView().findViewById(R.id.toolbar_user_name)).getText().toString());

        // Back twice to the profile; its following list shows the friend, followed.
        profile.getView().findViewById(R.id.icon_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The back icon closed the profile; this back leaves the follower list. The profile tab's
        // loading layout must hide before its counts are clicked.
        main.onBackPressed();
        final View loading = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_PROFILE + 0).getView().findViewById(R.id.loading_layout);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loading.getVisibility() == View.GONE;
            }
        });
        main.findViewById(R.id.following_num).performClick();
        RecyclerView following = list(main, ViewFollowedUserFragment.class.getName() + 1, 1);
        assertEquals("Friend", ((TextView) following.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
        assertEquals(main.getString(R.string.user_un_follow_text),
                ((TextView) following.getChildAt(0).findViewById(R.id.follow_button)).getText().toString());

        // A reload the server refuses (the session expired) does not leave the list loading.
        server.expireToken(AppPreference.getAPIToken(main));
        final View root = main.getSupportFragmentManager().findFragmentByTag(ViewFollowedUserFragment.class.getName() + 1).getView();
        // The refresh listener is private to SwipeRefreshLayout, so reflection reads mListener and
        // calls onRefresh directly, as a pull would.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(root.findViewById(R.id.swipe_refresh))).onRefresh();
        // Passes only if the loading layout is hidden again after the refused request.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return root.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
            }
        });
    }

    /**
     * With 23 followers, the list shows 10 at first and fills to 23 by scrolling. Every name must
     * be seen once, in the order the follows were made.
     */
    @Test
    public void pagesTheFollowerListTenAtATimeToTheEnd() throws Exception {
        AppTestSupport.server();
        AppTestSupport.register("me@example.com", "pass1234", "Me");
        int myId = id("me@example.com");
        List<String> expected = new ArrayList<>();
        // Each fan registers and follows me in turn, and expected records that order for the final
        // comparison.
        for (int i = 0; i < 23; i++) {
            AppTestSupport.register("fan" + i + "@example.com", "pass1234", "Fan" + i);
            api("POST", "/v1/me/follows/" + myId, token("fan" + i + "@example.com", "pass1234"), null);
            expected.add("Fan" + i);
        }

        SelectCategoryActivity main = profileTab("me@example.com", "pass1234");
        main.findViewById(R.id.followers_num).performClick();
        final RecyclerView followers = list(main, ViewFollowerFragment.class.getName() + 1, 1);
        assertEquals(10, followers.getAdapter().getItemCount());

        // Scrolling to the end loads the next pages until the server has no more.
        final List<String> names = new ArrayList<>();
        // Each poll collects names not yet seen, then scrolls a third of the list height so no row
        // is skipped between polls. It stops once 23 items are loaded and Fan22 has been seen.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < followers.getChildCount(); i++) {
                    String name = ((TextView) followers.getChildAt(i).findViewById(R.id.user_name)).getText().toString();
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
                followers.scrollBy(0, followers.getHeight() / 3);
                return followers.getAdapter().getItemCount() >= 23 && names.contains("Fan22");
            }
        });
        // Ten more scrolls far past the end, each followed by a short sleep and an idle, give the
        // list chances to ask for more. The count must stay at 23.
        for (int i = 0; i < 10; i++) {
            followers.scrollBy(0, 100000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(23, followers.getAdapter().getItemCount());
        // names filled up in scroll order, so equality also rules out gaps, duplicates and pages
        // out of order.
        assertEquals(expected, names);
    }

    /** Waits for the list of the fragment with this tag to show at least n rows. */
    private static RecyclerView list(SelectCategoryActivity main, final String tag, final int n) throws Exception {
        // Idling first lets the fragment transaction started by the click commit, so
        // findFragmentByTag finds it.
        shadowOf(Looper.getMainLooper()).idle();
        final View root = main.getSupportFragmentManager().findFragmentByTag(tag).getView();
        final RecyclerView list = (RecyclerView) root.findViewById(R.id.follow_list_recycler_view);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // isShown checks the root and all its ancestors, so a list still hidden does not
                // count.
                return root.isShown() && list.getChildCount() >= n;
            }
        });
        return list;
    }

    /**
     * Logs in with the shared password only to read userId from the response body.
     */
    private static int id(String mail) throws Exception {
        return api("POST", "/v1/login", null, login(mail, "pass1234")).get("userId").getAsInt();
    }

    /**
     * Returns the "user" array of GET /v1/me/follows/{id}; the tests count it for the follows of
     * that id.
     */
    private static JsonArray following(String token, int userId) throws Exception {
        return api("GET", "/v1/me/follows/" + userId, token, null).getAsJsonArray("user");
    }
}
