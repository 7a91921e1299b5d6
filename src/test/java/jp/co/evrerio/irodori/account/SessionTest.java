/*
 * Tests of what happens to a session after login: the stored token is renewed on each app start
 * through the splash screen, an expired token forces a logout, and a user whose mail is not yet
 * confirmed is held back from Timeline until the confirmation link is opened. Shared state lives
 * in AppPreference and in the StubServer, whose mail and token records the tests read or change
 * directly. The helper start rebuilds the app from the splash, status polls the stored UserStatus,
 * and shown waits for a MaterialDialog with a given text and returns it for clicking.
 */
package jp.co.evrerio.irodori.account;

import android.app.Dialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import jp.co.evrerio.irodori.AppTestSupport;
import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.AppSplashActivity;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.model.UserStatus;
import stubserver.StubServer;

import static jp.co.evrerio.irodori.AppTestSupport.dialog;
import static jp.co.evrerio.irodori.AppTestSupport.login;
import static jp.co.evrerio.irodori.AppTestSupport.next;
import static jp.co.evrerio.irodori.AppTestSupport.register;
import static jp.co.evrerio.irodori.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionTest {

    /** Each start logs in again with the stored token and keeps the new one; an expired token logs the user out. */
    @Test
    public void autoLoginRenewsTokenAndExpiredTokenLogsOut() throws Exception {
        // The server is kept so that a token can be expired and mails read back later.
        StubServer server = AppTestSupport.server();
        register("anna@example.com", "secret1", "anna");
        final SelectCategoryActivity main = login("anna@example.com", "secret1");
        // Closing the first-run question with its back icon lets the login finish, which the
        // status LOGGED_IN confirms.
        dialog().findViewById(R.id.icon_back).performClick();
        waitUntil(status(main, UserStatus.LOGGED_IN));
        // The first token is kept so the next start can be checked for handing out a different
        // one.
        final String first = AppPreference.getAPIToken(main);

        // A second launch from the splash logs in again with the stored token.
        final SelectCategoryActivity second = start();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The renewed token must be both new and non-empty, so an empty or unchanged token
                // does not count as renewed.
                return !first.equals(AppPreference.getAPIToken(second)) && !AppPreference.getAPIToken(second).isEmpty();
            }
        });
        assertEquals(UserStatus.LOGGED_IN, AppPreference.getUserStatus(second));

        // Expiring the current token on the server makes the next start's automatic login fail.
        server.expireToken(AppPreference.getAPIToken(second));
        SelectCategoryActivity third = start();
        // The forced logout is announced by a dialog with the force_logout text, and afterwards
        // the token is empty, the user id 0 and the status NO_LOGIN.
        shown(third.getString(R.string.force_logout));
        assertEquals("", AppPreference.getAPIToken(third));
        assertEquals(0, AppPreference.getUserId(third));
        assertEquals(UserStatus.NO_LOGIN, AppPreference.getUserStatus(third));
    }

    /** An unconfirmed user may not open Timeline; the mail can be sent again, and once confirmed the tab opens. */
    @Test
    public void unconfirmedMailIsCheckedAndResent() throws Exception {
        StubServer server = AppTestSupport.server();
        // Registers bob with a raw HTTP request rather than through the app, so the account exists
        // while its mail is still unconfirmed.
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.SERVER_URL + "/v1/register").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("{\"user\":{\"userName\":\"bob\",\"mailaddress\":\"bob@example.com\",\"password\":\"secret1\",\"platform\":\"2\"}}".getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        // The registration mail is kept so the resent mail can be told apart from it later.
        final String registered = server.lastMail("bob@example.com");

        final SelectCategoryActivity main = login("bob@example.com", "secret1");
        final Dialog question = dialog();
        question.findViewById(R.id.confirm_no).performClick();
        // Passes only after a newer dialog than the question has appeared and been closed again,
        // so the status is checked once that second step has finished.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != question && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(UserStatus.RESTRICTED, AppPreference.getUserStatus(main));

        main.findViewById(R.id.tab_timeline).performClick();
        // The positive button of the not-verified dialog asks the server to send the confirmation
        // mail again; a success dialog follows.
        shown(main.getString(R.string.login_but_mail_not_verified)).getActionButton(DialogAction.POSITIVE).performClick();
        shown(main.getString(R.string.success_email_send)).dismiss();
        String resent = server.lastMail("bob@example.com");
        // The resent mail must differ from the registration mail, so an unchanged mail fails here.
        assertNotEquals(registered, resent);
        // The tab is not selected while the mail is still unconfirmed.
        assertFalse(main.findViewById(R.id.tab_timeline).isSelected());

        // The user opens the link from the new mail, then taps Timeline again.
        assertEquals(200, ((HttpURLConnection) new URL(resent.substring(resent.indexOf("http"))).openConnection()).getResponseCode());
        main.findViewById(R.id.tab_timeline).performClick();
        // Tapping Timeline again makes the app check once more and find the address now confirmed.
        waitUntil(status(main, UserStatus.LOGGED_IN));
        assertTrue(main.findViewById(R.id.tab_timeline).isSelected());
    }

    /** The next start of the app: the splash goes straight to the main screen. */
    private static SelectCategoryActivity start() throws Exception {
        // setup() runs the splash through its full start-up sequence, and next returns the
        // SelectCategoryActivity it starts.
        return next(Robolectric.buildActivity(AppSplashActivity.class).setup().get(), SelectCategoryActivity.class);
    }

    /**
     * Condition for waitUntil: true once the stored status equals the expected one.
     */
    private static Callable<Boolean> status(final SelectCategoryActivity main, final UserStatus status) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreference.getUserStatus(main) == status;
            }
        };
    }

    /**
     * Checks that the dialog has a content view before reading it, because the latest dialog may
     * be one without text, such as the first-run question.
     */
    private static MaterialDialog shown(final String content) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getContentView() != null
                        && content.equals(((MaterialDialog) d).getContentView().getText().toString());
            }
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }
}
