/*
 * Robolectric tests of the comment screen opened from a post in the gallery, using the request and
 * list helpers from GalleryTest. Posts and comments are created directly over HTTP with tokens
 * from token, then the viewer logs in through the app, opens the gallery and reaches
 * CommentActivity. The tests check paging with "load more", a failed request and its retry,
 * posting and reporting comments, and that refusals from the server after a post was deleted show
 * as toasts. Server state is checked afterwards through get rather than only on screen.
 */
package jp.co.evrerio.irodori.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.CommentActivity;
import jp.co.evrerio.irodori.activity.MainActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.login;
import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.AppTestSupport.register;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static jp.co.evrerio.irodori.gallery.GalleryTest.EXPLORE;
import static jp.co.evrerio.irodori.gallery.GalleryTest.get;
import static jp.co.evrerio.irodori.gallery.GalleryTest.http;
import static jp.co.evrerio.irodori.gallery.GalleryTest.list;
import static jp.co.evrerio.irodori.gallery.GalleryTest.post;
import static jp.co.evrerio.irodori.gallery.GalleryTest.row;
import static jp.co.evrerio.irodori.gallery.GalleryTest.token;
import static jp.co.evrerio.irodori.gallery.GalleryTest.waitText;
import static jp.co.evrerio.irodori.gallery.GalleryTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommentTest {

    /**
     * Covers paging, a failed and retried "load more", posting a comment and reporting two
     * comments at once.
     */
    @Test
    public void listMorePostAndReportComments() throws Exception {
        AppTestSupport.server();
        register("poster@example.com", "secret1", "poster");
        register("viewer@example.com", "secret1", "viewer");
        String poster = token("poster@example.com", "2");
        int cat = post(poster, "a red cat");
        // 21 comments are one more than a page of 20, so exactly one is left for "load more".
        for (int i = 1; i <= 21; i++) {
            http("POST", "/v1/posts/" + cat + "/comments", poster, "{\"message\":\"comment " + i + "\"}");
        }
        SelectCategoryActivity main = login("viewer@example.com", "secret1");
        dialog().findViewById(R.id.confirm_yes).performClick();
        main.findViewById(R.id.tab_gallery).performClick();
        // The first row of the gallery list opens the post in the explore list, whose comment
        // button starts CommentActivity.
        row(list(main, MainActivity.TAG_SEARCH + 0, 1), 0).performClick();
        RecyclerView explore = list(main, EXPLORE, 1);
        row(explore, 0).findViewById(R.id.comment_btn).performClick();
        final CommentActivity comments = next(main, CommentActivity.class);

        // A page of 20, then the rest through "load more".
        final RecyclerView list = (RecyclerView) comments.findViewById(R.id.comments_recycler_view);
        // The first page holds 20 comments; the adapter may not exist yet when polling starts,
        // hence the null check.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        // Offline, "load more" fails and gives the button back for another try.
        ProxySelector direct = ProxySelector.getDefault();
        // Every connection that uses the default selector is sent to a proxy at port 1 of the
        // local host, so the "load more" request fails to connect.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The finally block restores the default selector, so the retry below and later tests
        // connect again even if the wait fails.
        try {
            comments.findViewById(R.id.load_more_button).performClick();
            waitToast(comments.getString(R.string.comments_get_error));
        } finally {
            ProxySelector.setDefault(direct);
        }
        // After the failure the button stays visible for another try.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.load_more_button).getVisibility());
        comments.findViewById(R.id.load_more_button).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 21);
        // Once all 21 comments are loaded the button hides.
        assertEquals(View.GONE, comments.findViewById(R.id.load_more_button).getVisibility());

        ((EditText) comments.findViewById(R.id.comment_edit)).setText("nice colours");
        comments.findViewById(R.id.comment_post_button).performClick();
        // 22 counts the 21 comments plus the viewer's own, and the server's commentCount must
        // agree.
        waitUntil(() -> list.getAdapter().getItemCount() == 22);
        assertEquals(22, get("/v1/posts/" + cat, main).getAsJsonObject("post").get("commentCount").getAsInt());
        // The post in the gallery hears of the comment.
        waitText(explore, 0, R.id.comment_text, "viewer nice colours");

        // Two of the poster's comments are selected and reported together.
        row(list, 1).performClick();
        row(list, 2).performClick();
        assertEquals(View.VISIBLE, comments.findViewById(R.id.edit_bar_container).getVisibility());
        comments.findViewById(R.id.icon_report).performClick();
        MaterialDialog report = (MaterialDialog) dialog();
        // Picks the second reason in the report dialog before confirming it.
        report.setSelectedIndex(1);
        report.getActionButton(DialogAction.POSITIVE).performClick();
        // The normal bar comes back when the report request has finished.
        waitUntil(() -> comments.findViewById(R.id.normal_bar_container).getVisibility() == View.VISIBLE);
        int reported = 0;
        // Counts the comments the server now flags as reported, which must be exactly the two
        // selected.
        for (JsonElement c : get("/v1/posts/" + cat + "/comments", comments).getAsJsonArray("comment")) {
            reported += c.getAsJsonObject().get("reportFlag").getAsBoolean() ? 1 : 0;
        }
        assertEquals(2, reported);
    }

    /** What the server refuses reaches the user: a comment on a post deleted meanwhile, a post already deleted elsewhere. */
    @Test
    public void serverRefusalsReachTheUser() throws Exception {
        // Each refusal is caused by deleting a post over HTTP while the app still shows it.
        AppTestSupport.server();
        register("poster@example.com", "secret1", "poster");
        register("viewer@example.com", "secret1", "viewer");
        String poster = token("poster@example.com", "2");
        String viewer = token("viewer@example.com", "2");
        int cat = post(poster, "a red cat");
        int mine = post(viewer, "my cat");
        SelectCategoryActivity main = login("viewer@example.com", "secret1");
        dialog().findViewById(R.id.confirm_yes).performClick();
        main.findViewById(R.id.tab_gallery).performClick();
        // With two posts in the gallery, row 1 holds the poster's post, and its comment screen is
        // opened.
        row(list(main, MainActivity.TAG_SEARCH + 0, 2), 1).performClick();
        RecyclerView explore = list(main, EXPLORE, 2);
        row(explore, 1).findViewById(R.id.comment_btn).performClick();
        final CommentActivity comments = next(main, CommentActivity.class);
        final RecyclerView list = (RecyclerView) comments.findViewById(R.id.comments_recycler_view);
        waitUntil(() -> list.getAdapter() != null);

        // The poster's post is deleted while its comment screen is open, so posting to it is
        // refused.
        assertEquals(200, http("DELETE", "/v1/posts/" + cat, poster, null).code());
        ((EditText) comments.findViewById(R.id.comment_edit)).setText("nice colours");
        comments.findViewById(R.id.comment_post_button).performClick();
        waitToast("Could not post the comment.");
        // After the refusal the post button is enabled again and no comment is added to the list.
        assertTrue(comments.findViewById(R.id.comment_post_button).isEnabled());
        assertEquals(0, list.getAdapter().getItemCount());

        // The viewer's own post, row 0, is deleted on the server before the app tries to delete it
        // from its menu.
        assertEquals(200, http("DELETE", "/v1/posts/" + mine, viewer, null).code());
        row(explore, 0).findViewById(R.id.menu_btn).performClick();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitToast("Could not delete.");
    }
}
