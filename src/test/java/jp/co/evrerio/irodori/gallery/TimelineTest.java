/*
 * Robolectric tests of the timeline tab, built on GalleryTest's helpers and EXPLORE tag and the
 * same stub server. The first test follows a user from the gallery and checks that the timeline
 * shows only the user's own posts and followed users' posts. It then acts on a timeline row, walks
 * from the profile to a bookmarked post and back, deletes, unfollows and rebuilds the timeline
 * after a reset broadcast. The second test checks that likes and bookmarks made in either tab
 * reach the server and show in the other tab's list.
 */
package jp.co.evrerio.irodori.gallery;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.CommentActivity;
import jp.co.evrerio.irodori.activity.MainActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.fragment.TimelineBookmarkFragment;
import jp.co.evrerio.irodori.fragment.TimelineDetailPostFragment;
import jp.co.evrerio.irodori.fragment.TimelineUserProfileFragment;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.login;
import static jp.co.evrerio.irodori.AppTestSupport.register;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static jp.co.evrerio.irodori.gallery.GalleryTest.EXPLORE;
import static jp.co.evrerio.irodori.gallery.GalleryTest.get;
import static jp.co.evrerio.irodori.gallery.GalleryTest.http;
import static jp.co.evrerio.irodori.gallery.GalleryTest.list;
import static jp.co.evrerio.irodori.gallery.GalleryTest.post;
import static jp.co.evrerio.irodori.gallery.GalleryTest.row;
import static jp.co.evrerio.irodori.gallery.GalleryTest.selected;
import static jp.co.evrerio.irodori.gallery.GalleryTest.started;
import static jp.co.evrerio.irodori.gallery.GalleryTest.status;
import static jp.co.evrerio.irodori.gallery.GalleryTest.token;
import static jp.co.evrerio.irodori.gallery.GalleryTest.waitText;
import static jp.co.evrerio.irodori.gallery.GalleryTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimelineTest {

    /**
     * Three users each post once; "other" is never followed, so that post must stay out of the
     * timeline.
     */
    @Test
    public void timelineOfOwnAndFollowedPosts() throws Exception {
        AppTestSupport.server();
        register("me@example.com", "secret1", "me");
        register("friend@example.com", "secret1", "friend");
        register("other@example.com", "secret1", "other");
        String me = token("me@example.com", "2");
        int friends = post(token("friend@example.com", "2"), "friend's cat");
        post(token("other@example.com", "2"), "other's dog");
        int mine = post(me, "my bird");
        SelectCategoryActivity main = login("me@example.com", "secret1");
        dialog().findViewById(R.id.confirm_yes).performClick();

        // The user follows the friend from a post in the gallery.
        main.findViewById(R.id.tab_gallery).performClick();
        // Newest first, so grid row 2 is the friend's cat, the oldest of the three.
        row(list(main, MainActivity.TAG_SEARCH + 0, 3), 2).performClick();
        RecyclerView explore = list(main, EXPLORE, 3);
        row(explore, 2).findViewById(R.id.follow_title).performClick();
        // The follow button's label turning to "Following" shows the follow has taken effect.
        waitText(explore, 2, R.id.follow_title, "Following");

        main.findViewById(R.id.tab_timeline).performClick();
        // Own post plus the followed friend's; the other user's dog is left out, so 2.
        RecyclerView timeline = list(main, MainActivity.TAG_TIMELINE + 0, 2);
        // Row 1 is the friend's older post; this bookmark is what the bookmarks tab shows later.
        row(timeline, 1).findViewById(R.id.bookmark_btn).performClick();
        waitUntil(selected(timeline, 1, R.id.bookmark_btn));

        row(timeline, 1).findViewById(R.id.comment_btn).performClick();
        // getNextStartedActivity also takes the intent out of the queue, so the share check below
        // starts from an empty queue.
        Intent comment = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        row(timeline, 1).findViewById(R.id.mail_btn).performClick();
        waitUntil(started(main, Intent.ACTION_CHOOSER));
        // Takes the chooser intent so that later checks of started activities do not see it.
        shadowOf(main).getNextStartedActivity();

        row(timeline, 1).findViewById(R.id.menu_btn).performClick();
        MaterialDialog report = (MaterialDialog) dialog();
        // Index 0 is stored as reportReason 1, one more than the index, as in GalleryTest.
        report.setSelectedIndex(0);
        report.getActionButton(DialogAction.POSITIVE).performClick();
        waitToast("Reported.");
        assertEquals(1, get("/v1/posts/" + friends, main).getAsJsonObject("post").get("reportReason").getAsInt());

        // Own name -> own profile (6) -> bookmarks (10) -> the bookmarked post (7).
        timeline = list(main, MainActivity.TAG_TIMELINE + 0, 2);
        row(timeline, 0).findViewById(R.id.user_name).performClick();
        // The profile list counts 3 adapter items, and row 1 holds the bookmark tab.
        RecyclerView profile = list(main, TimelineUserProfileFragment.class.getName() + 1, 3);
        row(profile, 1).findViewById(R.id.tab_bookmark_frame).performClick();
        // Exactly one post, the friend's, is bookmarked.
        row(list(main, TimelineBookmarkFragment.class.getName() + 2, 1), 0).performClick();
        list(main, TimelineDetailPostFragment.class.getName() + 3, 1);
        main.onBackPressed();
        main.onBackPressed();
        // Three backs leave the detail, the bookmarks and the profile, returning to the timeline.
        main.onBackPressed();

        // Row 0 is the user's own post, so its menu offers deletion.
        row(list(main, MainActivity.TAG_TIMELINE + 0, 2), 0).findViewById(R.id.menu_btn).performClick();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitToast("Deleted.");
        assertEquals(404, status("/v1/posts/" + mine, main));
        // Only the friend's post is left.
        list(main, MainActivity.TAG_TIMELINE + 0, 1);

        // Unfollowing in the gallery empties the timeline when the user comes back to it.
        main.findViewById(R.id.tab_gallery).performClick();
        // With "my bird" deleted, the gallery post list holds two rows; row 1 is the friend's cat.
        // Unfollowing asks for confirmation first.
        row(list(main, EXPLORE, 2), 1).findViewById(R.id.follow_title).performClick();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitText(explore, 1, R.id.follow_title, "Follow");
        main.findViewById(R.id.tab_timeline).performClick();
        // The timeline fragment is the one tagged TAG_TIMELINE + 0; its empty view is polled
        // because the reload answers asynchronously.
        final View empty = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_TIMELINE + 0).getView().findViewById(R.id.empty_view);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);

        // A new post announces itself with action_timeline_reset; the timeline is rebuilt on resume.
        main.findViewById(R.id.tab_gallery).performClick();
        // Posted over HTTP, so the app learns of it only through the broadcast below.
        post(me, "my new bird");
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(MainActivity.ACTION_TIMELINE_RESET));
        shadowOf(Looper.getMainLooper()).idle();
        // The pause and resume stand in for leaving the app and coming back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tab_timeline).performClick();
        // The rebuilt timeline holds only the new post, since the friend is no longer followed.
        assertTrue(row(list(main, MainActivity.TAG_TIMELINE + 0, 1), 0).isShown());
    }

    /** Likes and bookmarks toggle on the server and in the counts, and each tab's list follows the other's. */
    @Test
    public void likesAndBookmarksToggleInEveryList() throws Exception {
        AppTestSupport.server();
        register("me@example.com", "secret1", "me");
        register("fan@example.com", "secret1", "fan");
        int mine = post(token("me@example.com", "2"), "my bird");
        // The fan likes the post over HTTP first, so the counts start at 1 before the app user
        // acts.
        http("POST", "/v1/posts/" + mine + "/like", token("fan@example.com", "2"), "{}");
        SelectCategoryActivity main = login("me@example.com", "secret1");
        dialog().findViewById(R.id.confirm_yes).performClick();
        main.findViewById(R.id.tab_timeline).performClick();
        RecyclerView timeline = list(main, MainActivity.TAG_TIMELINE + 0, 1);
        // The first like comes only from the fan.
        waitText(timeline, 0, R.id.like_count_text, "1 like");
        main.findViewById(R.id.tab_gallery).performClick();
        row(list(main, MainActivity.TAG_SEARCH + 0, 1), 0).performClick();
        RecyclerView explore = list(main, EXPLORE, 1);

        row(explore, 0).findViewById(R.id.like_btn).performClick();
        // The app user's like adds one to the fan's: 1 + 1 = 2.
        waitText(explore, 0, R.id.like_count_text, "2 likes");
        row(explore, 0).findViewById(R.id.bookmark_btn).performClick();
        waitUntil(selected(explore, 0, R.id.bookmark_btn));
        main.findViewById(R.id.tab_timeline).performClick();
        // Switching tabs shows the timeline already updated with the like made in the other tab.
        waitText(timeline, 0, R.id.like_count_text, "2 likes");
        assertTrue(row(timeline, 0).findViewById(R.id.like_btn).isSelected() && row(timeline, 0).findViewById(R.id.bookmark_btn).isSelected());

        row(timeline, 0).findViewById(R.id.like_btn).performClick();
        // Unliking here takes the count back to the fan's 1.
        waitText(timeline, 0, R.id.like_count_text, "1 like");
        row(timeline, 0).findViewById(R.id.bookmark_btn).performClick();
        waitUntil(() -> !row(timeline, 0).findViewById(R.id.bookmark_btn).isSelected());
        JsonObject post = get("/v1/posts/" + mine, main).getAsJsonObject("post");
        assertEquals(1, post.get("likeCount").getAsInt());
        // The counts are per post and the flags per user: the fan's like keeps likeCount at 1
        // while this user's flags are both false.
        assertFalse(post.get("likeFlag").getAsBoolean() || post.get("bookmarkFlag").getAsBoolean());
        main.findViewById(R.id.tab_gallery).performClick();
        // The gallery list follows the timeline's changes back the other way.
        waitText(explore, 0, R.id.like_count_text, "1 like");
        assertFalse(row(explore, 0).findViewById(R.id.like_btn).isSelected() || row(explore, 0).findViewById(R.id.bookmark_btn).isSelected());
    }
}
