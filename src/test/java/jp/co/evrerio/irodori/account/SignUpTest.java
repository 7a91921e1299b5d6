/*
 * Robolectric tests of the sign-up screen, reached from the login screen. The form is checked
 * locally, the server refuses a taken address, camera permissions are requested and denied, and a
 * gallery photo is picked, compressed and uploaded with the new account. The helpers type, to fill
 * the three fields, and read, to fetch JSON from the stub server, are shared by both tests. The
 * second test uses an ActivityController so the screen can be recreated between starting the
 * picker and receiving its answer.
 */
package jp.co.evrerio.irodori.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.activity.SignUpActivity;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.model.UserStatus;
import stubserver.StubServer;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.launch;
import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.AppTestSupport.register;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignUpTest {

    /** The form is checked, the picked photo is uploaded as thumbnail and profile, the account registered and logged in. */
    @Test
    public void signUpWithPhoto() throws Exception {
        final StubServer server = AppTestSupport.server();
        final Activity login = launch();
        login.findViewById(R.id.register_text_one).performClick();
        final SignUpActivity signUp = next(login, SignUpActivity.class);

        // Each row is mail, user name, password and expected toast. An empty form gets its own
        // message, while every other bad field gets error_login_msg.
        String[][] refused = {
                {"", "", "", signUp.getString(R.string.error_empty_field_msg)},
                {"cleo@example", "cleo", "secret1", signUp.getString(R.string.error_login_msg)},
                {"cleo@example.com", "", "secret1", signUp.getString(R.string.error_login_msg)},
                {"cleo@example.com", "cleo", "abc", signUp.getString(R.string.error_login_msg)}};
        for (String[] input : refused) {
            ShadowToast.reset();
            type(signUp, input[0], input[1], input[2]);
            signUp.findViewById(R.id.btn_register).performClick();
            // The toast is read right after the click with no waiting, so each local refusal must
            // be shown during the click itself, and the button stays enabled.
            assertEquals(input[3], ShadowToast.getTextOfLatestToast());
            assertTrue(signUp.findViewById(R.id.btn_register).isEnabled());
        }
        // No mail to this address means no account was created by the refused tries.
        assertNull(server.lastMail("cleo@example.com"));

        // An address already registered is refused by the server; the form stays for another try.
        register("taken@example.com", "secret1", "taken");
        ShadowToast.reset();
        type(signUp, "taken@example.com", "cleo", "secret1");
        signUp.findViewById(R.id.btn_register).performClick();
        // The button is disabled while the request runs and enabled again only when the server's
        // refusal has come back.
        assertFalse(signUp.findViewById(R.id.btn_register).isEnabled());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signUp.findViewById(R.id.btn_register).isEnabled();
            }
        });
        assertEquals(signUp.getString(R.string.error_login_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(signUp).peekNextStartedActivity());

        // The camera waits for its permissions; a dismissed prompt, with no answers, is a denial.
        signUp.findViewById(R.id.button_upload_photo).performClick();
        ListView choices = ((AlertDialog) dialog()).getListView();
        // Item 1 of the photo menu is the camera, which first requests its permissions.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        ShadowActivity.PermissionsRequest asked = shadowOf(signUp).getLastRequestedPermission();
        // Consumes the activity Robolectric records for the permission prompt, so the later peek
        // sees only what the denial itself starts.
        shadowOf(signUp).getNextStartedActivity(); // the system's prompt
        // An empty results array, as from a dismissed prompt, counts as a denial: no camera starts
        // and the permission error toast shows.
        signUp.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        assertNull(shadowOf(signUp).peekNextStartedActivity());
        assertEquals(signUp.getString(R.string.profile_photo_creator_permission_error), ShadowToast.getTextOfLatestToast());

        // The user picks a photo from the gallery.
        signUp.findViewById(R.id.button_upload_photo).performClick();
        ListView items = ((AlertDialog) dialog()).getListView();
        // Item 0 opens the gallery picker through ACTION_PICK.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Intent pick = shadowOf(signUp).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real 640 by 480 red PNG is written to the cache dir so that the picked URI points to a
        // file the app can read and compress.
        File png = new File(signUp.getCacheDir(), "picked.png");
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(png);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Waits for the compression of the picked photo to finish before the form is sent.
        AppTestSupport.photosCompressed(signUp);
        final File cache = new File(signUp.getCacheDir(), "luban_disk_cache");

        type(signUp, "cleo@example.com", "cleo", "secret1");
        signUp.findViewById(R.id.btn_register).performClick();
        SelectCategoryActivity main = next(signUp, SelectCategoryActivity.class);
        assertTrue(signUp.isFinishing());
        assertTrue(login.isFinishing());
        assertEquals(signUp.getString(R.string.string_registration_complete), ShadowToast.getTextOfLatestToast());
        // The compressed profile file is removed from the luban_disk_cache directory once the
        // upload is done.
        assertFalse(new File(cache, "compressed_cache_profile.jpeg").exists());

        // The server keeps both pictures with the new account, which waits for its mail confirmation.
        String profile = read("/v1/users/" + AppPreference.getUserId(main) + "/profile");
        assertTrue(profile, profile.contains("\"thumbnailPath\":\"/images/thumbnail/"));
        assertTrue(profile, profile.contains("\"imagePath\":\"/images/profile/"));
        assertTrue(profile, profile.contains("\"name\":\"cleo\""));
        assertTrue(server.lastMail("cleo@example.com").contains("/v1/email_confirm?key="));
        assertTrue(AppPreference.getAPIToken(main).length() > 0);
        // Closing the first-run question leaves the status RESTRICTED, since the new mail is not
        // yet confirmed.
        dialog().findViewById(R.id.confirm_no).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(UserStatus.RESTRICTED, AppPreference.getUserStatus(main));
    }

    /** The screen is recreated (rotated) while the photo picker is open; its answer then finds the form without a crash. */
    @Test
    public void photoPickedAcrossARecreationKeepsTheForm() throws Exception {
        AppTestSupport.server();
        Activity login = launch();
        login.findViewById(R.id.register_text_one).performClick();
        // The controller, unlike next, allows the activity to be recreated while a result is still
        // pending.
        ActivityController<SignUpActivity> controller = AppTestSupport.nextController(login, SignUpActivity.class);
        controller.get().findViewById(R.id.button_upload_photo).performClick();
        ListView items = ((AlertDialog) dialog()).getListView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        // The started intent is taken with its request code so the answer can be delivered to the
        // recreated instance.
        ShadowActivity.IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // recreate() replaces the activity instance; controller.get() now returns the new one.
        controller.recreate();
        // The answer carries a content URI with no file behind it, and the recreated screen must
        // neither finish nor leave the register button disabled.
        shadowOf(controller.get()).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertFalse(controller.get().isFinishing());
        assertTrue(controller.get().findViewById(R.id.btn_register).isEnabled());
    }

    /**
     * Overwrites all three fields each time, so a row never keeps text from the row before it.
     */
    private static void type(Activity signUp, String mail, String name, String password) {
        ((EditText) signUp.findViewById(R.id.sign_up_input_email)).setText(mail);
        ((EditText) signUp.findViewById(R.id.sign_up_user_name)).setText(name);
        ((EditText) signUp.findViewById(R.id.sign_up_user_password)).setText(password);
    }

    private static String read(String path) throws Exception {
        InputStream in = new URL(BuildConfig.SERVER_URL + path).openStream();
        try {
            // The \A delimiter matches only the start of input, so next() returns the whole body
            // as one token; an empty body would make it throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
