/*
 * Robolectric tests that drive the login screen and its help screen by clicking real views against
 * the StubServer returned by AppTestSupport.server(). Accounts are seeded with register, the first
 * screen comes from launch, and next follows each click to the activity it starts. Because results
 * arrive asynchronously, the helpers enabled and toast build conditions that waitUntil polls,
 * while type fills both input fields before each click. AppPreference is read afterwards to check
 * the token, login type and UserStatus that a login leaves behind.
 */
package jp.co.evrerio.irodori.account;

import android.app.Activity;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.LoginActivity;
import jp.co.evrerio.irodori.activity.LoginHelpActivity;
import jp.co.evrerio.irodori.activity.MainActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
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

/**
 * Fixes the screen size and density so every test lays out the same views whatever device
 * Robolectric would otherwise emulate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {

    /** The screen checks the input itself, the server refuses a wrong password, the right one opens the main screen. */
    @Test
    public void logInWithMailAndPassword() throws Exception {
        // The returned server is not needed here; the call is still required so that register and
        // the login requests have something to talk to.
        AppTestSupport.server();
        register("anna@example.com", "secret1", "anna");
        final Activity login = launch();
        // Each row is mail, password and the toast expected for it. Only the last row has a
        // well-formed address and a long enough password but the wrong secret, which is why its
        // message, error_login_process, differs from the others.
        String[][] refused = {
                {"", "", login.getString(R.string.error_enter_email_and_password_msg)},
                {"anna@example", "secret1", login.getString(R.string.error_login_msg)},
                {"anna@example.com", "abc", login.getString(R.string.error_login_msg)},
                {"anna@example.com", "wrong1", login.getString(R.string.error_login_process)}};
        for (String[] input : refused) {
            // ShadowToast keeps the latest toast across clicks, so without a reset the previous
            // row's toast could satisfy the wait for this row.
            ShadowToast.reset();
            type(login, input[0], input[1]);
            login.findViewById(R.id.login_button).performClick();
            toast(input[2]);
            // The next row is typed only once the button is enabled again, meaning the refused
            // attempt has fully finished.
            waitUntil(enabled(login));
            // A refused login starts no activity, and the login screen stays open for another try.
            assertNull(shadowOf(login).peekNextStartedActivity());
            assertFalse(login.isFinishing());
        }

        type(login, "anna@example.com", "secret1");
        login.findViewById(R.id.login_button).performClick();
        // The correct password leads to the category screen, and the login screen finishes behind
        // it.
        final SelectCategoryActivity main = next(login, SelectCategoryActivity.class);
        assertTrue(login.isFinishing());
        // After a mail and password login the stored login type is expected to be 0.
        assertEquals(0, AppPreference.getLoginType(main));
        assertTrue(AppPreference.getAPIToken(main).length() > 0);
        // Right after login the status is RESTRICTED, with a non-empty token already stored.
        assertEquals(UserStatus.RESTRICTED, AppPreference.getUserStatus(main));
        // Once the first-run question is answered, the new session token confirms the mail check.
        dialog().findViewById(R.id.confirm_no).performClick();
        // Polled rather than asserted at once, because the status changes only after the server
        // answers.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreference.getUserStatus(main) == UserStatus.LOGGED_IN;
            }
        });
    }

    /** The reset link goes to a valid address only; the same message shows whatever the server answers. */
    @Test
    public void sendPasswordResetLink() throws Exception {
        // The server is kept here so the mail it sent can be read back.
        StubServer server = AppTestSupport.server();
        register("anna@example.com", "secret1", "anna");
        Activity login = launch();
        login.findViewById(R.id.forgot_password).performClick();
        Activity help = next(login, LoginHelpActivity.class);
        EditText mail = (EditText) help.findViewById(R.id.input_recover_email);

        // An address without a dot after the @ is refused on the help screen with
        // error_enter_email_msg.
        mail.setText("anna@example");
        help.findViewById(R.id.send_login_link_button).performClick();
        toast(help.getString(R.string.error_enter_email_msg));

        ShadowToast.reset();
        mail.setText("anna@example.com");
        help.findViewById(R.id.send_login_link_button).performClick();
        toast(help.getString(R.string.message_login_recovery_link_send));
        // lastMail returns the newest mail to that address, which must carry the reset link path.
        assertTrue(server.lastMail("anna@example.com").contains("/v1/password_reset?key="));

        // Going back finishes only the help screen, leaving the login screen open underneath.
        help.findViewById(R.id.move_back_to_login).performClick();
        assertTrue(help.isFinishing());
        assertFalse(login.isFinishing());
    }

    /** Without an account Home and Gallery open; Timeline and Profile ask to log in and lead to the login screen. */
    @Test
    public void useWithoutAccount() throws Exception {
        AppTestSupport.server();
        Activity login = launch();
        // Skipping login opens the main screen with the status NO_LOGIN once the first-run
        // question is answered with no.
        login.findViewById(R.id.use_app_without_logging).performClick();
        SelectCategoryActivity main = next(login, SelectCategoryActivity.class);
        assertTrue(login.isFinishing());
        dialog().findViewById(R.id.confirm_no).performClick();
        assertEquals(UserStatus.NO_LOGIN, AppPreference.getUserStatus(main));

        main.findViewById(R.id.tab_gallery).performClick();
        // Idling the main looper runs the pending fragment transaction, so visibility is checked
        // after the tab switch has actually happened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.tab_gallery).isSelected());
        // The gallery tab shows the search fragment tagged TAG_SEARCH followed by index 0.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_SEARCH + 0).isVisible());
        main.findViewById(R.id.tab_home).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_HOME).isVisible());

        // "No" keeps the user where they are; "yes" leads to the login screen.
        main.findViewById(R.id.tab_profile).performClick();
        // dialog() returns the dialog just opened by the Profile tab, whose text must be the
        // not_login message.
        MaterialDialog ask = (MaterialDialog) dialog();
        assertEquals(main.getString(R.string.not_login), ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(main.findViewById(R.id.tab_profile).isSelected());
        assertFalse(main.isFinishing());
        main.findViewById(R.id.tab_timeline).performClick();
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
        LoginActivity again = next(main, LoginActivity.class);
        assertTrue(again.getIntent().getBooleanExtra(LoginActivity.ParamFromMain, false));

        // Back from there returns to the main screen.
        again.onBackPressed();
        next(again, SelectCategoryActivity.class);
        assertTrue(again.isFinishing());
    }

    /**
     * Overwrites both fields each time, so a row never inherits text from the row before it.
     */
    private static void type(Activity login, String mail, String password) {
        ((EditText) login.findViewById(R.id.input_email)).setText(mail);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
    }

    /**
     * Condition for waitUntil: true once the login button accepts clicks again.
     */
    private static Callable<Boolean> enabled(final Activity login) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.findViewById(R.id.login_button).isEnabled();
            }
        };
    }

    /**
     * Waits until the latest toast has exactly this text, so callers reset ShadowToast first
     * whenever the same text could already be showing.
     */
    private static void toast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
