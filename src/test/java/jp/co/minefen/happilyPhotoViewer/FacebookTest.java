/*
 * Checks linking Facebook from the settings screen, sharing selected gallery photos, and uploading
 * image URLs into the app's own album, all through the com.facebook classes on the test classpath.
 * Helpers play the system's part: clickPref taps a settings row, facebookLoginScreen answers
 * LoginManager's login intent, answer passes a finished activity's result back to its caller, and
 * graph reads back what was posted. linked() sets the current AccessToken directly, so the share
 * and upload tests skip the login flow. The gallery tests reuse GalleryTest.open and loadedGrid.
 */
package jp.co.minefen.happilyPhotoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.Graph;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.minefen.happilyPhotoViewer.sns.facebook.ExrFacebook;
import jp.co.minefen.happilyPhotoViewer.sns.facebook.ExrFacebookLoginActivity;
import jp.co.minefen.happilyPhotoViewer.sns.facebook.ExrFacebookPermissionActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Link and unlink Facebook, share selected photos, upload to the app's album, with the Facebook SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * Unlike GalleryTest, this class calls StandIns.launched() before each test, not start() and
     * loggedIn().
     */
    @Before
    public void servers() throws Exception {
        StandIns.launched();
    }

    /** Clicks a row of the settings list, as a tap on it does. */
    static void clickPref(SettingActivity setting, String key) {
        // Idles the main looper for a second first, so posted work such as filling the list has
        // run before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = setting.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // Uses the adapter's view for row i, so the click works whether or not the row is
                // laid out. The position is also passed as the id.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        // A missing key fails the test instead of silently clicking nothing.
        throw new AssertionError("no row " + key);
    }

    /** Hands a finished activity's result back to the one that started it. */
    static void answer(Activity caller, IntentForResult started, Activity callee) {
        // The callee must already be finishing. Its result code and intent are then delivered to
        // the caller against the original request intent.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** The host's Facebook login screen, answered for the given user (null: the same user). */
    static void facebookLoginScreen(Activity caller, String name) {
        // The next activity started for a result must be LoginManager's login action. It is
        // answered with RESULT_OK and, if given, a name extra.
        IntentForResult login = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_ACTION, login.intent.getAction());
        Intent answer = new Intent();
        if (name != null) answer.putExtra("name", name);
        shadowOf(caller).receiveResult(login.intent, Activity.RESULT_OK, answer);
    }

    static JSONArray graph(String path) throws Exception {
        AtomicReference<GraphResponse> got = new AtomicReference<>();
        // executeAsync returns before the response, so the callback stores the response and the
        // test waits for it. Only the response's data array is returned.
        new GraphRequest(AccessToken.getCurrentAccessToken(), path, null, HttpMethod.GET, got::set).executeAsync();
        StandIns.waitFor(() -> got.get() != null);
        return got.get().getJSONObject().getJSONArray("data");
    }

    static void linked(String name) {
        // Sets a token holding both email and publish_actions, the two permissions the linking
        // test expects after a login.
        AccessToken.setCurrentAccessToken(new AccessToken(Graph.user(name), Arrays.asList("email", "publish_actions")));
    }

    @Test
    public void linkingShowsTheNameAndTappingAgainUnlinks() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Preference row = setting.findPreference("facebook_login");
        // An unlinked row reads 未設定.
        assertEquals("未設定", row.getSummary().toString());

        clickPref(setting, "facebook_login");
        // Tapping the row starts ExrFacebookLoginActivity for a result. It is built from that
        // intent and its login is answered as 山田花子.
        IntentForResult started = shadowOf(setting).getNextStartedActivityForResult();
        ExrFacebookLoginActivity login = Robolectric.buildActivity(ExrFacebookLoginActivity.class, started.intent).setup().get();
        facebookLoginScreen(login, "山田花子");
        // The login activity then starts ExrFacebookPermissionActivity, answered for the same
        // user. Results must flow back permission, then login, then settings, in that order.
        IntentForResult permStarted = shadowOf(login).getNextStartedActivityForResult();
        ExrFacebookPermissionActivity perm = Robolectric.buildActivity(ExrFacebookPermissionActivity.class, permStarted.intent).setup().get();
        facebookLoginScreen(perm, null);
        answer(login, permStarted, perm);
        answer(setting, started, login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().containsAll(Arrays.asList("email", "publish_actions")));
        // The summary with the user's name is set after the results return, so the test waits for
        // 設定済み : 山田花子.
        StandIns.waitFor(() -> "設定済み : 山田花子".equals(String.valueOf(row.getSummary())));

        // A second tap on a linked row unlinks at once: the summary resets and the current token
        // is null.
        clickPref(setting, "facebook_login");
        assertEquals("未設定", row.getSummary().toString());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void sharingSelectedPhotosUploadsEachAndShowsTheDoneDialog() throws Exception {
        linked("山田花子");
        GalleryActivity gallery = GalleryTest.open(501);
        GridView grid = GalleryTest.loadedGrid(gallery, 6);
        gallery.findViewById(R.id.btn_isSelect).performClick();
        // Selecting all six goes past the five-photo share limit that the toast reports. Idling
        // before each tap lets the previous selection settle.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        gallery.findViewById(R.id.btn_selectShare).performClick();
        assertEquals("一度に共有できるのは5枚までです。", ShadowToast.getTextOfLatestToast());

        // After clearing, three photos are selected, and the confirm dialog's positive button
        // starts the upload.
        gallery.findViewById(R.id.btn_unSelect).performClick();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        gallery.findViewById(R.id.btn_selectShare).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait is for a new dialog titled 完了, different from the confirm dialog. Then
        // me/photos must hold three photos, the first with an empty caption and the third at
        // 640x480.
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestDialog() != confirm
                && "完了".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())));
        JSONArray photos = graph("me/photos");
        assertEquals(3, photos.length());
        assertEquals("", photos.getJSONObject(0).getString("caption"));
        assertEquals("640x480", photos.getJSONObject(2).getString("picture"));
    }

    @Test
    public void sharingWithoutALinkOpensTheSettingsFirst() throws Exception {
        // With no AccessToken set, sharing must open SettingActivity for a result with AUTH equal
        // to ACTION_FB_AUTH.
        GalleryActivity gallery = GalleryTest.open(501);
        GridView grid = GalleryTest.loadedGrid(gallery, 6);
        gallery.findViewById(R.id.btn_isSelect).performClick();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        gallery.findViewById(R.id.btn_selectShare).performClick();
        IntentForResult settings = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(SettingActivity.ACTION_FB_AUTH, settings.intent.getIntExtra("AUTH", -1));
        // Linking before RESULT_OK is delivered lets the gallery go on to its 共有 dialog.
        linked("山田花子");
        shadowOf(gallery).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals("共有", String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()));
    }

    @Test
    public void albumUploadMakesTheAppsAlbumOnceAndPostsEachUrl() throws Exception {
        linked("山田花子");
        ExrFacebook facebook = new ExrFacebook();
        // The name given here is the album name the photos are posted into.
        facebook.initialize(RuntimeEnvironment.getApplication(), "happilyフォトビューア");
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(Utility.URL_ROOT + "image/501/1.jpg", Utility.URL_ROOT + "image/501/2.jpg"));
        ArrayList<Object> heard = new ArrayList<>();
        ExrFacebook.OnFacebookRequestListener listener = new ExrFacebook.OnFacebookRequestListener() {
            public void onError(FacebookRequestError error) { heard.add(error); }
            public void onResult(GraphResponse response) { heard.add(response); }
            public void onResult(String id) { heard.add(id); }
        };
        // Each call posts both URLs, and the listener hears one item per URL, so the count goes 2,
        // then 4. The second call must reuse the album made by the first.
        facebook.execPostUrlImageForAlbum(urls, "七五三", listener);
        StandIns.waitFor(() -> heard.size() == 2);
        facebook.execPostUrlImageForAlbum(urls, "七五三", listener);
        StandIns.waitFor(() -> heard.size() == 4);
        // Every one of the four items is a GraphResponse carrying no error.
        for (Object o : heard) {
            assertNull(((GraphResponse) o).getError());
        }

        // After two calls there is one album, named happilyフォトビューア, holding all four photos in
        // posting order with the caption. Nothing went to me/photos.
        JSONArray albums = graph("me/albums");
        assertEquals(1, albums.length());
        assertEquals("happilyフォトビューア", albums.getJSONObject(0).getString("name"));
        JSONArray photos = graph(albums.getJSONObject(0).getString("id") + "/photos");
        assertEquals(4, photos.length());
        assertEquals(urls.get(1), photos.getJSONObject(3).getString("url"));
        assertEquals("七五三", photos.getJSONObject(3).getString("caption"));
        assertFalse(graph("me/photos").length() > 0);

        // without the publish permission the new album can't be made: the listener hears why
        AccessToken.setCurrentAccessToken(new AccessToken(Graph.user("佐藤"), Arrays.asList("email")));
        facebook.execPostUrlImageForAlbum(urls, "七五三", listener);
        StandIns.waitFor(() -> heard.size() == 5);
        // The fifth item heard is a FacebookRequestError rather than a response, and its code is
        // 200.
        assertEquals(200, ((FacebookRequestError) heard.get(4)).getErrorCode());
    }
}
