/*
 * Covers the logged-in user's profile tab, the profile editor and the password change. It also
 * holds the login and raw HTTP helpers that FollowListTest imports. Data is arranged by calling
 * the server's JSON API directly, while loggedIn and profileTab reach the app by logging in
 * through the UI and waiting for the profile to load. Outcomes are checked on both sides: UI state
 * after an idle or waitUntil, and server state through another API call. BuildConfig.SERVER_URL is
 * the base of every request.
 */
package jp.co.evrerio.irodori.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.GalleryProfileEditActivity;
import jp.co.evrerio.irodori.activity.MainActivity;
import jp.co.evrerio.irodori.activity.ResettingPasswordActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.fragment.ProfileBookmarkFragment;
import jp.co.evrerio.irodori.fragment.ProfileDetailPostFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.model.UserStatus;
import stubserver.StubServer;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile tab of the logged-in user, the profile editor and the password change. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyProfileTest {

    /**
     * Arranges one follower, one post of mine and one bookmarked post of the follower. It then
     * checks the header counts, the post detail and the bookmark tab. Finally it edits the photo,
     * name and introduction, which must reach the server and show after the tab reloads.
     */
    @Test
    public void showsAndEditsMyProfile() throws Exception {
        AppTestSupport.server();
        AppTestSupport.register("me@example.com", "pass1234", "Me");
        AppTestSupport.register("fan@example.com", "pass1234", "Fan");
        String me = token("me@example.com", "pass1234"), fan = token("fan@example.com", "pass1234");
        // The login response body carries userId; token() reads only the header.
        int myId = api("POST", "/v1/login", null, login("me@example.com", "pass1234")).get("userId").getAsInt();
        api("POST", "/v1/me/follows/" + myId, fan, null);
        int postId = post(me, "my picture");
        // post() returns the fan's post id, which is then bookmarked with my token.
        api("POST", "/v1/posts/" + post(fan, "fan picture") + "/bookmark", me, null);

        final SelectCategoryActivity main = profileTab("me@example.com", "pass1234");
        // post_num counts only my own post, not the bookmarked one.
        assertEquals("1", text(main, R.id.post_num));
        assertEquals("1", text(main, R.id.followers_num));

        // A tap on the post opens its detail; back returns to the profile.
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Adapter positions 0 and 1 come before the posts, with 1 holding the tab frames. Position
        // 2 is the first post and appears only once posts have loaded.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(2) != null;
            }
        });
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The detail fragment is tagged with suffix 1 and receives the post id under
        // "key_post_id".
        Fragment detail = main.getSupportFragmentManager().findFragmentByTag(ProfileDetailPostFragment.class.getName() + 1);
        assertEquals(postId, detail.getArguments().getInt("key_post_id"));
        detail.getView().findViewById(R.id.icon_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The bookmark tab lists the fan's post I bookmarked.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tab_bookmark_frame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final View bookmarks = main.getSupportFragmentManager().findFragmentByTag(ProfileBookmarkFragment.class.getName() + 1).getView();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one row is expected: the fan's post.
                return ((RecyclerView) bookmarks.findViewById(R.id.recycler_view)).getChildCount() == 1;
            }
        });
        bookmarks.findViewById(R.id.icon_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Edit: a new photo from the gallery, a new name and introduction.
        main.findViewById(R.id.edit_profile_btn).performClick();
        final GalleryProfileEditActivity edit = next(main, GalleryProfileEditActivity.class);
        final EditText name = (EditText) edit.findViewById(R.id.profile_edit_name);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Me".equals(name.getText().toString());
            }
        });
        // The photo button opens a chooser list, and item 0 starts the gallery pick, checked as
        // ACTION_PICK.
        edit.findViewById(R.id.profile_edit_photo).performClick();
        shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(0);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The content URI is registered with the shadow resolver so that opening it yields a PNG
        // from the test files.
        final Uri photo = Uri.parse("content://media/external/images/media/7");
        final File png = new File("stubs/server/content/text/irodori_sb/images/sb_circle.png");
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(photo, () -> {
            try {
                return new FileInputStream(png);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        AppTestSupport.photosCompressed(edit);
        name.setText("Me Renamed");
        ((EditText) edit.findViewById(R.id.profile_edit_introduction)).setText("I colour birds.");
        edit.findViewById(R.id.profile_edit_save).performClick();
        // Waits for the editor to finish after save; the server's copy of the profile is checked
        // only afterwards.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        JsonObject profile = api("GET", "/v1/users/" + myId + "/profile", me, null).getAsJsonObject("profile");
        assertEquals("Me Renamed", profile.get("name").getAsString());
        assertEquals("I colour birds.", profile.get("introduction").getAsString());
        // The photo appears both as a thumbnail path and as the first public portrait, each under
        // its own path prefix.
        assertTrue(profile.get("thumbnailPath").getAsString().startsWith("/images/thumbnail/"));
        assertTrue(profile.getAsJsonObject("portrait").getAsJsonArray("public").get(0).getAsJsonObject()
                .get("imagePath").getAsString().startsWith("/images/profile/"));

        // Back on the profile tab, which reloads with the new name.
        shadowOf(main).receiveResult(GalleryProfileEditActivity.createIntent(main), Activity.RESULT_OK, null);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Me Renamed".equals(text(main, R.id.user_name));
            }
        });
    }

    /** A delete the server refuses (the session expired) leaves the post and the profile's taps working. */
    @Test
    public void refusedDeleteLeavesTheProfileUsable() throws Exception {
        StubServer server = AppTestSupport.server();
        AppTestSupport.register("me@example.com", "pass1234", "Me");
        int postId = post(token("me@example.com", "pass1234"), "my picture");
        final SelectCategoryActivity main = profileTab("me@example.com", "pass1234");
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Row 1 holds the tabs, and tab_list_frame switches the posts to the layout whose rows
        // carry menu_btn.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tab_list_frame).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(2);
                return row != null && row.itemView.findViewById(R.id.menu_btn) != null;
            }
        });
        // The token expires after the rows appear, so the list loads but the delete is refused.
        server.expireToken(AppPreference.getAPIToken(main));
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.menu_btn).performClick();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.post_delete_failure).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The post still exists on the server, which is read here without a token.
        assertEquals(200, status("GET", "/v1/posts/" + postId, null, null));
        // The settings menu is absent before the tap, so its appearance afterwards shows taps
        // still work after the failure.
        assertNull(main.findViewById(R.id.list_view));
        main.findViewById(R.id.setting_frame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.list_view));
    }

    /**
     * Checks the rules enforced on the screen first, then the server refusing a wrong current
     * password. The final change must succeed, shown by logging in with the new password and
     * failing with the old.
     */
    @Test
    public void passwordChangeNeedsTheCurrentPasswordAndAMatchingConfirmation() throws Exception {
        AppTestSupport.server();
        AppTestSupport.register("me@example.com", "pass1234", "Me");
        SelectCategoryActivity main = profileTab("me@example.com", "pass1234");
        main.findViewById(R.id.setting_frame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) main.findViewById(R.id.list_view);
        // Item 0 of the settings menu opens the password screen.
        shadowOf(menu).performItemClick(0);
        final ResettingPasswordActivity reset = next(main, ResettingPasswordActivity.class);
        View update = reset.findViewById(R.id.update_btn);

        // Too short: the button stays off.
        type(reset, "abc", "newpass1", "newpass1");
        // A three-character current password keeps the button disabled even though the new
        // password and confirmation match.
        assertFalse(update.isEnabled());

        // The confirmation differs: nothing is sent.
        type(reset, "pass1234", "newpass1", "newpass2");
        update.performClick();
        // The mismatch is reported before any request, and the button stays enabled for another
        // try.
        assertEquals(reset.getString(R.string.password_setting_mismatch), ShadowToast.getTextOfLatestToast());
        assertTrue(update.isEnabled());

        // A wrong current password is refused by the server; the screen stays.
        type(reset, "wrong123", "newpass1", "newpass1");
        update.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return reset.getString(R.string.password_setting_failure).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A refused change leaves the screen open.
        assertFalse(reset.isFinishing());

        type(reset, "pass1234", "newpass1", "newpass1");
        update.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return reset.isFinishing();
            }
        });
        // status() does not assert 200, so the old password can be checked for 401.
        assertEquals(200, status("POST", "/v1/login", null, login("me@example.com", "newpass1")));
        assertEquals(401, status("POST", "/v1/login", null, login("me@example.com", "pass1234")));
    }

    /** Logs in through the app, declines notifications and waits for the mail check. */
    static SelectCategoryActivity loggedIn(String mail, String password) throws Exception {
        final SelectCategoryActivity main = AppTestSupport.login(mail, password);
        // The dialog showing right after login is the notification prompt, and confirm_no declines
        // it.
        dialog().findViewById(R.id.confirm_no).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppPreference.getUserStatus(main) == UserStatus.LOGGED_IN;
            }
        });
        return main;
    }

    /** Logs in through the app and opens the profile tab, waiting until its header and posts have loaded. */
    static SelectCategoryActivity profileTab(String mail, String password) throws Exception {
        final SelectCategoryActivity main = loggedIn(mail, password);
        main.findViewById(R.id.tab_profile).performClick();
        // The expected name is read from /v1/me/info with the token the app stored, so the wait
        // compares against the server's own userName.
        final String name = api("GET", "/v1/me/info", AppPreference.getAPIToken(main), null).getAsJsonObject("user").get("userName").getAsString();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold: the header shows the name, and the loading layout of the profile
                // fragment (TAG_PROFILE plus 0) is GONE.
                return name.equals(text(main, R.id.user_name)) && main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_PROFILE + 0)
                        .getView().findViewById(R.id.loading_layout).getVisibility() == View.GONE;
            }
        });
        return main;
    }

    static String text(Activity activity, int id) {
        View v = activity.findViewById(id);
        // Returns null when the view is absent, so callers can poll before the layout exists; the
        // view must be a TextView.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static void type(Activity activity, String current, String next, String confirm) {
        ((EditText) activity.findViewById(R.id.before_password)).setText(current);
        ((EditText) activity.findViewById(R.id.new_password)).setText(next);
        ((EditText) activity.findViewById(R.id.confirm_password)).setText(confirm);
    }

    // ---- the server's HTTP API, called with the JSON the app sends

    static String login(String mail, String password) {
        // Builds the JSON by concatenation, so mail and password must hold no quotes or
        // backslashes; platform is always "2".
        return "{\"mailaddress\":\"" + mail + "\",\"password\":\"" + password + "\",\"platform\":\"2\"}";
    }

    static String token(String mail, String password) throws IOException {
        HttpURLConnection c = open("POST", "/v1/login", null, login(mail, password));
        assertEquals(200, c.getResponseCode());
        // The session token comes back in the X-HEADER-TOKEN response header, the same header
        // later requests send.
        return c.getHeaderField("X-HEADER-TOKEN");
    }

    /** Uploads a picture and posts it as the app's post screen does; returns the post id. */
    static int post(String token, String message) throws IOException {
        // Uploads the PNG as one multipart part named file with boundary b0. The response's
        // imagePath is then posted as resourcePath together with the message.
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.SERVER_URL + "/v1/images/upload?type=3").openConnection();
        // With setDoOutput the request becomes a POST once the body is written.
        c.setDoOutput(true);
        c.setRequestProperty("X-HEADER-TOKEN", token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        OutputStream out = c.getOutputStream();
        out.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\n\r\n".getBytes("UTF-8"));
        out.write(Files.readAllBytes(new File("stubs/server/content/text/irodori_sb/images/sb_circle.png").toPath()));
        out.write("\r\n--b0--\r\n".getBytes("UTF-8"));
        String path = new JsonParser().parse(read(c)).getAsJsonObject().get("imagePath").getAsString();
        // The message goes into the JSON body unescaped, so it must hold no quotes.
        return api("POST", "/v1/posts", token, "{\"resourcePath\":\"" + path + "\",\"message\":\"" + message + "\"}").get("postId").getAsInt();
    }

    static JsonObject api(String method, String path, String token, String json) throws IOException {
        HttpURLConnection c = open(method, path, token, json);
        // Asserting 200 first makes any refusal fail at the call rather than while parsing; read()
        // would throw on an error status anyway.
        assertEquals(200, c.getResponseCode());
        return new JsonParser().parse(read(c)).getAsJsonObject();
    }

    static int status(String method, String path, String token, String json) throws IOException {
        // Returns the status without asserting it, so callers can check refusals such as 401.
        return open(method, path, token, json).getResponseCode();
    }

    private static HttpURLConnection open(String method, String path, String token, String json) throws IOException {
        // The request is sent only when the body is written or the response is read. Until then
        // the method and headers set here can take effect.
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.SERVER_URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("X-HEADER-TOKEN", token);
        }
        // A body is written only when json is given; a GET with a token sends headers alone.
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes("UTF-8"));
        }
        return c;
    }

    private static String read(HttpURLConnection c) throws IOException {
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads the body in 4096-byte chunks until read returns -1, then decodes the whole as
        // UTF-8.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
