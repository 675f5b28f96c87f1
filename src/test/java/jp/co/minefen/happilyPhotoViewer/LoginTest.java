/*
 * Tests LoginActivity against the member server at Utility.URL_ROOT: right and wrong passwords, an
 * empty field, an unreachable root, auto-login, and Lib_Auth's handling of error documents and
 * failed encryption. type() builds the screen, fills both fields and clicks login. Success shows
 * as the activity finishing and TopActivity being started.
 */
package jp.co.minefen.happilyPhotoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in with member ID and password against the member server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void servers() throws Exception {
        StandIns.start();
    }

    private LoginActivity type(String id, String pass) {
        // Returns right after the click. The caller waits for whatever result it needs.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.auth_id)).setText(id);
        ((EditText) login.findViewById(R.id.auth_pass)).setText(pass);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    @Test
    public void rightPasswordOpensTheAlbumListAndSavesTheCredentials() throws Exception {
        LoginActivity login = type(StandIns.MEMBER, StandIns.PASSWORD);
        // On success the member ID is held on the Utility application, and the password in the
        // default shared preferences.
        StandIns.waitFor(login::isFinishing);
        StandIns.follow(login, TopActivity.class);
        assertEquals(StandIns.MEMBER, ((Utility) login.getApplication()).getUid());
        assertEquals(StandIns.PASSWORD, PreferenceManager.getDefaultSharedPreferences(login).getString("password", ""));
    }

    @Test
    public void wrongPasswordShowsTheFailureAndStays() throws Exception {
        LoginActivity login = type(StandIns.MEMBER, "wrong");
        StandIns.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("ログインできませんでした。会員IDとパスワードをご確認ください。", ShadowToast.getTextOfLatestToast());
        // A failure neither finishes the screen nor starts another one.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldShowsItsMessageWithoutARequest() {
        // An empty password is caught before any request, so the toast is present without waiting.
        LoginActivity login = type(StandIns.MEMBER, "");
        assertEquals("会員IDとパスワードを入力してください。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noServerGivesTheNoReplyMessage() throws Exception {
        String root = Utility.URL_ROOT;
        Utility.URL_ROOT = "http://127.0.0.1:1/";
        try {
            type(StandIns.MEMBER, StandIns.PASSWORD);
            StandIns.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("ログインできませんでした。会員IDとパスワードをご確認ください。", ShadowToast.getTextOfLatestToast());
        } finally {
            Utility.URL_ROOT = root;
        }
    }

    @Test
    public void autoLoginLogsInWithTheSavedCredentials() throws Exception {
        StandIns.loggedIn();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("auto_login_pref", true).commit();
        // With saved credentials and auto_login_pref, setup alone logs in and moves to
        // TopActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StandIns.waitFor(login::isFinishing);
        StandIns.follow(login, TopActivity.class);
    }

    @Test
    public void anErrorDocumentIsAnErrorNotAFailure() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Lib_Auth auth = new Lib_Auth(login);
        // the server can't decrypt with another key: it answers <Error><Code>400</Code>...
        assertFalse(auth.checkAuth(StandIns.MEMBER, StandIns.PASSWORD, "ANOTHER_KEY", Utility.URL_ROOT + "auth/"));
        // checkAuth returns false and leaves the Error's Code, 400, in serverError[0].
        assertEquals("400", auth.serverError[0]);
        assertEquals("OK", auth.parseAuthXml("<Data><Auth>OK</Auth></Data>")[0]);
        // parseAuthXml reads the Auth element. Malformed XML with an unclosed Auth gives NG.
        assertEquals("NG", auth.parseAuthXml("<Data><Auth>OK</Data>")[0]);
        // With the right key, the same call succeeds.
        assertTrue(auth.checkAuth(StandIns.MEMBER, StandIns.PASSWORD, "YOUR_API_KEY", Utility.URL_ROOT + "auth/"));

        // encryption fails (no key) before any reply: an error, told to the screen
        Lib_Auth noKey = new Lib_Auth(login);
        // A null key makes encryption fail in startAuth before any reply, and the screen shows the
        // communication-error toast.
        noKey.setParam(StandIns.MEMBER, StandIns.PASSWORD, null, Utility.URL_ROOT + "auth/");
        noKey.startAuth();
        StandIns.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("通信エラーが発生しました。しばらくしてからお試しください。", ShadowToast.getTextOfLatestToast());
    }
}
