/*
 * Robolectric tests that drive the gallery tab against a stub server at BuildConfig.SERVER_URL.
 * Each test calls AppTestSupport.server() first. It then seeds users and posts straight over HTTP,
 * clicks through the search grid and the post list opened from it, and checks both the rows and
 * the server's JSON for the same post. The static helpers at the bottom are also imported by
 * TimelineTest. list, row and the polling callables wait on views through
 * AppTestSupport.waitUntil, while token, http, get, status and post talk to the server with the
 * X-HEADER-TOKEN header the app uses.
 */
package jp.co.evrerio.irodori.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.CommentActivity;
import jp.co.evrerio.irodori.activity.MainActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.fragment.SearchExplorePostsFragment;
import jp.co.evrerio.irodori.fragment.SearchUserProfileFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.ImageShareTask;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.login;
import static jp.co.evrerio.irodori.AppTestSupport.register;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryTest {
    /**
     * Tag of the post list opened by tapping a grid cell: the class name with 1 appended. The grid
     * itself is tagged MainActivity.TAG_SEARCH + 0, and a profile opened from this list is tagged
     * with 2 appended.
     */
    static final String EXPLORE = SearchExplorePostsFragment.class.getName() + 1;

    /**
     * Covers refresh, keyword search, like, bookmark, comment, share, report, delete and the user
     * profile, all as the viewer. The viewer's own "my cat" is one of the two cat posts.
     */
    @Test
    public void browseSearchAndActOnPosts() throws Exception {
        AppTestSupport.server();
        register("poster@example.com", "secret1", "poster");
        register("viewer@example.com", "secret1", "viewer");
        // Platform "2" is the one used for ordinary members; the guest test logs in with "1".
        String poster = token("poster@example.com", "2");
        int cat = post(poster, "a red cat");
        post(poster, "a blue dog");
        // The viewer's own post id is kept so its deletion can later be checked as a 404.
        int mine = post(token("viewer@example.com", "2"), "my cat");
        final SelectCategoryActivity main = login("viewer@example.com", "secret1");
        dialog().findViewById(R.id.confirm_yes).performClick();
        main.findViewById(R.id.tab_gallery).performClick();
        // All three posts show, including the viewer's own.
        list(main, MainActivity.TAG_SEARCH + 0, 3);
        // Posted after the grid has loaded, so it appears only once the list is refreshed.
        post(poster, "a green bird");
        // The pull gesture ends in the layout's refresh listener.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The listener field is not public, so reflection is the only way to fire a refresh
        // without a real swipe gesture.
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(main.findViewById(R.id.swipe_refresh))).onRefresh();
        // 3 + 1 = 4 after the refresh picks up the green bird.
        list(main, MainActivity.TAG_SEARCH + 0, 4);
        // A search typed while the listing reloads shows only its own posts; spaces are left out
        // of the search, and a pull repeats the same search.
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(main.findViewById(R.id.swipe_refresh))).onRefresh();
        ((EditText) main.findViewById(R.id.edit_text)).setText("c at");
        // "c at" searched as "cat" matches "a red cat" and "my cat", so 2 of the 4 posts.
        list(main, MainActivity.TAG_SEARCH + 0, 2);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(main.findViewById(R.id.swipe_refresh))).onRefresh();
        // The refresh keeps the typed filter, so the count stays at 2 rather than going back to 4.
        list(main, MainActivity.TAG_SEARCH + 0, 2);
        ((EditText) main.findViewById(R.id.edit_text)).setText("cat");
        // The list is newest first, so row 1 is the poster's "a red cat" and row 0 is the viewer's
        // "my cat".
        row(list(main, MainActivity.TAG_SEARCH + 0, 2), 1).performClick();
        // The list opens with the same two posts as the search result.
        RecyclerView explore = list(main, EXPLORE, 2);

        row(explore, 1).findViewById(R.id.like_btn).performClick();
        // Nobody had liked this post before, so one tap gives "1 like".
        waitText(explore, 1, R.id.like_count_text, "1 like");
        row(explore, 1).findViewById(R.id.bookmark_btn).performClick();
        waitUntil(selected(explore, 1, R.id.bookmark_btn));
        // get sends the app's stored token, so the flags describe this viewer's own like and
        // bookmark.
        JsonObject seen = get("/v1/posts/" + cat, main).getAsJsonObject("post");
        assertTrue(seen.get("likeFlag").getAsBoolean() && seen.get("bookmarkFlag").getAsBoolean());

        View row = row(explore, 1);
        row.findViewById(R.id.comment_btn).performClick();
        // The comment button starts CommentActivity at once, with the post serialised as JSON in
        // the param_post extra.
        Intent comment = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        assertTrue(comment.getStringExtra("param_post").contains("\"postId\":" + cat));

        row.findViewById(R.id.mail_btn).performClick();
        // Sharing downloads the image in the background, so the test polls for the chooser;
        // started only peeks, leaving the intent for the next line to take.
        waitUntil(started(main, Intent.ACTION_CHOOSER));
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream behind EXTRA_STREAM must yield at least one byte.
        assertTrue(main.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).read() != -1);
        // An image that cannot be fetched shares nothing, not the copy shared before.
        ImageShareTask missing = new ImageShareTask(main);
        // Uses a path the server cannot serve; the previous chooser intent was already taken, so
        // any new started activity would come from this task.
        missing.execute(BuildConfig.SERVER_URL + "/images/post/missing.png");
        waitUntil(() -> missing.getStatus() == AsyncTask.Status.FINISHED);
        // Null means the failed download started no chooser at all.
        assertNull(shadowOf(main).peekNextStartedActivity());

        row.findViewById(R.id.menu_btn).performClick();
        MaterialDialog report = (MaterialDialog) dialog();
        // Reason index 2 is stored as reportReason 3, one more than the index; TimelineTest picks
        // index 0 and reads 1.
        report.setSelectedIndex(2);
        report.getActionButton(DialogAction.POSITIVE).performClick();
        waitToast("Reported.");
        assertEquals(3, get("/v1/posts/" + cat, main).getAsJsonObject("post").get("reportReason").getAsInt());
        // After the report, the row's menu button is hidden (INVISIBLE) rather than left active.
        waitUntil(() -> row(explore, 1).findViewById(R.id.menu_btn).getVisibility() == View.INVISIBLE);

        // Row 0 is the viewer's own post, so its menu goes straight to a delete confirmation whose
        // positive button removes it.
        row(explore, 0).findViewById(R.id.menu_btn).performClick();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitToast("Deleted.");
        // The server no longer knows the deleted post.
        assertEquals(404, status("/v1/posts/" + mine, main));

        // With "my cat" gone, the list holds one row; tapping its author opens that user's
        // profile.
        row(list(main, EXPLORE, 1), 0).findViewById(R.id.user_name).performClick();
        // Runs the queued fragment transaction so the profile is attached before isVisible is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(SearchUserProfileFragment.class.getName() + 2).isVisible());
        // Back in the grid, the deleted post is gone from the search.
        main.onBackPressed();
        main.onBackPressed();
        // Only "a red cat" still matches the kept "cat" search.
        list(main, MainActivity.TAG_SEARCH + 0, 1);
    }

    /** The grid asks for page after page until the server says there is no more; the list opens at the tapped post. */
    @Test
    public void gridPagesUntilTheServerHasNoMore() throws Exception {
        // 35 posts are more than the grid's first page, which the counts below show to be 30.
        AppTestSupport.server();
        register("poster@example.com", "secret1", "poster");
        String poster = token("poster@example.com", "2");
        for (int i = 1; i <= 35; i++) {
            post(poster, "post " + i);
        }
        SelectCategoryActivity main = AppTestSupport.withoutAccount();
        dialog().findViewById(R.id.confirm_yes).performClick();
        main.findViewById(R.id.tab_gallery).performClick();
        // First page: 30 of 35.
        RecyclerView grid = list(main, MainActivity.TAG_SEARCH + 0, 30);
        // Scrolling to the last loaded cell asks for the next page.
        grid.scrollToPosition(29);
        // Second page adds the remaining 5, for 35.
        grid = list(main, MainActivity.TAG_SEARCH + 0, 35);
        grid.scrollToPosition(34);
        // Gives any further page request time to arrive; the count staying at 35 shows the grid
        // stopped asking.
        Thread.sleep(300);
        list(main, MainActivity.TAG_SEARCH + 0, 35);

        // Newest first, so position 32 holds post 35 − 32 = 3.
        row(grid, 32).performClick();
        // The opened list holds all 35 posts and is positioned at the tapped one.
        final RecyclerView explore = list(main, EXPLORE, 35);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return explore.findViewHolderForAdapterPosition(32) != null;
            }
        });
        // Position 32 is looked up in the post list itself, so the post there must be "post 3".
        assertTrue(((TextView) explore.findViewHolderForAdapterPosition(32).itemView.findViewById(R.id.message_text)).getText().toString().contains("post 3"));

        // Typing empties the grid at once, so scrolling before the search answers shows no old rows.
        main.onBackPressed();
        // Back in the grid, all 35 loaded posts are still there.
        grid = list(main, MainActivity.TAG_SEARCH + 0, 35);
        ((EditText) main.findViewById(R.id.edit_text)).setText("3");
        // Scrolls before the search answers; old rows must not come back.
        grid.scrollBy(0, -grid.getHeight());
        // Messages containing "3" are posts 3, 13, 23 and 30 to 35: 3 + 6 = 9.
        list(main, MainActivity.TAG_SEARCH + 0, 9);
    }

    /** Posts from the guest platform (1) show a guest; a viewer without an account gets no social controls. */
    @Test
    public void guestPostsAndGuestViewersHideSocialControls() throws Exception {
        // The member logs in on platform 2 and the guest on platform 1, and the app itself runs
        // without an account.
        AppTestSupport.server();
        register("member@example.com", "secret1", "member");
        register("guest@example.com", "secret1", "guest");
        post(token("member@example.com", "2"), "member's cat");
        post(token("guest@example.com", "1"), "guest's dog");
        SelectCategoryActivity main = AppTestSupport.withoutAccount();
        dialog().findViewById(R.id.confirm_yes).performClick();
        main.findViewById(R.id.tab_gallery).performClick();
        // Row 0 of the grid is the newer guest post.
        row(list(main, MainActivity.TAG_SEARCH + 0, 2), 0).performClick();
        RecyclerView explore = list(main, EXPLORE, 2);
        View guest = row(explore, 0);
        assertEquals("Guest", ((TextView) guest.findViewById(R.id.user_name)).getText().toString());
        // A guest post shows "Guest" as its author and hides its message.
        assertEquals(View.GONE, guest.findViewById(R.id.message_text).getVisibility());
        View member = row(explore, 1);
        assertEquals(View.VISIBLE, member.findViewById(R.id.message_text).getVisibility());
        // Without an account, the author name cannot be tapped through to a profile.
        assertFalse(member.findViewById(R.id.user_name).isEnabled());
        // On both rows, liking, commenting, bookmarking, the menu and following are all removed
        // from layout (GONE).
        for (View row : new View[]{guest, member}) {
            for (int id : new int[]{R.id.like_btn, R.id.comment_btn, R.id.bookmark_btn, R.id.menu_btn, R.id.follow_title}) {
                assertEquals(View.GONE, row.findViewById(id).getVisibility());
            }
        }
    }

    /** Waits until the list of the fragment tagged {@code tag} shows {@code count} posts. */
    static RecyclerView list(final FragmentActivity main, final String tag, final int count) throws Exception {
        // A one-element array lets the anonymous callable hand back the view it found, since
        // captured locals must be effectively final.
        final RecyclerView[] found = new RecyclerView[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
                // The fragment may not be added yet, or its view not created; the poll then counts
                // as not ready rather than throwing.
                found[0] = f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.recycler_view);
                // Besides the adapter count, at least one child must be laid out, so that row()
                // can reach a view holder straight away.
                return found[0] != null && found[0].getAdapter().getItemCount() == count && found[0].getChildCount() > 0;
            }
        });
        // The list seen by the last, successful poll.
        return found[0];
    }

    /**
     * Brings a position on screen and returns its row view.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Runs the pending layout so the scrolled-to position gets a view holder.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws NullPointerException if the position still has no holder, for example when it is
        // past the end of the list.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Rows are rebound when other screens are told of a change, so each check looks the row up anew. */
    static void waitText(final RecyclerView list, final int position, final int id, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // row() scrolls and idles on every poll, so a rebound row is always read afresh.
                return text.equals(((TextView) row(list, position).findViewById(id)).getText().toString());
            }
        });
    }

    /**
     * Returns the check rather than waiting on it, so callers can pass it to waitUntil. Like
     * waitText, it looks the row up on each call.
     */
    static Callable<Boolean> selected(final RecyclerView list, final int position, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, position).findViewById(id).isSelected();
            }
        };
    }

    /**
     * Returns a check that the next started activity has the given action. It only peeks, so the
     * intent stays queued for getNextStartedActivity.
     */
    static Callable<Boolean> started(final Activity from, final String action) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(from).peekNextStartedActivity();
                return next != null && action.equals(next.getAction());
            }
        };
    }

    /**
     * Only the latest toast is compared, so a matching toast that was quickly replaced by another
     * is missed.
     */
    static void waitToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Uses the token the app has stored, so per-user fields such as likeFlag describe the
     * logged-in app user.
     */
    static JsonObject get(String path, Context app) throws IOException {
        return json(http("GET", path, AppPreference.getAPIToken(app), null));
    }

    /**
     * Only the status code is read, for example 404 once a post has been deleted.
     */
    static int status(String path, Context app) throws IOException {
        return http("GET", path, AppPreference.getAPIToken(app), null).code();
    }

    /** Logs in as the app does (every test user's password is secret1) and returns the session token. */
    static String token(String mail, String platform) throws IOException {
        // The token comes back in the response header, not the body. mail is pasted into the JSON
        // as is, so it must not contain quotes or backslashes.
        return http("POST", "/v1/login", null, "{\"mailaddress\":\"" + mail + "\",\"password\":\"secret1\",\"platform\":\"" + platform + "\"}").header("X-HEADER-TOKEN");
    }

    /** A request with the JSON body and token header the app sends. */
    static Response http(String method, String path, String token, String json) throws IOException {
        Request.Builder request = new Request.Builder().url(BuildConfig.SERVER_URL + path)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        // A null token sends the request anonymously.
        if (token != null) {
            request.header("X-HEADER-TOKEN", token);
        }
        return new OkHttpClient().newCall(request.build()).execute();
    }

    static JsonObject json(Response response) throws IOException {
        // The whole body must be one JSON object; otherwise getAsJsonObject throws
        // IllegalStateException.
        return new JsonParser().parse(response.body().string()).getAsJsonObject();
    }

    /** Posts an image as PostSketch does: the upload (type 3), then POST /v1/posts. */
    static int post(String token, String message) throws IOException {
        // The path is relative to the test's working directory.
        byte[] png = Files.readAllBytes(new File("stubs/server/content/images/default_thumbnail.png").toPath());
        // The upload sends no token; its answer carries the stored image's path.
        Response upload = new OkHttpClient().newCall(new Request.Builder().url(BuildConfig.SERVER_URL + "/v1/images/upload?type=3")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", "post.png", RequestBody.create(MediaType.parse("image/*"), png)).build()).build()).execute();
        // The uploaded imagePath becomes the post's resourcePath. message is pasted into the JSON
        // unescaped, so captions used here avoid quotes and backslashes, and the new postId is
        // returned.
        return json(http("POST", "/v1/posts", token, "{\"message\":\"" + message + "\",\"resourcePath\":\""
                + json(upload).get("imagePath").getAsString() + "\"}")).get("postId").getAsInt();
    }
}
