/*
 * Tests the album list and the news list after a real login, then checks rows, clicks, error
 * toasts and what the XML parsers keep from bad input. logIn() is the shared entry point: it types
 * the member credentials, waits until the login screen is finishing and follows to TopActivity.
 * The last two tests call Lib_Album and Lib_News directly, with wrong passwords and malformed
 * documents, to check which toast appears and which items survive parsing.
 */
package jp.co.minefen.happilyPhotoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The album list and the news list, reached by logging in. */
@RunWith(RobolectricTestRunner.class)
public class AlbumListTest {

    /**
     * Each test begins from what StandIns.start() sets up, and the login and list requests below
     * depend on it.
     */
    @Before
    public void servers() throws Exception {
        StandIns.start();
    }

    /**
     * This helper is package-visible so other tests can start from TopActivity. The login screen
     * finishes only once the credentials are accepted, so waiting for isFinishing comes before
     * following to the activity it started.
     */
    static TopActivity logIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.auth_id)).setText(StandIns.MEMBER);
        ((EditText) login.findViewById(R.id.auth_pass)).setText(StandIns.PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        StandIns.waitFor(login::isFinishing);
        return StandIns.follow(login, TopActivity.class);
    }

    /**
     * Reads the text of the view with this id under the given row or root. The cast fails if the
     * id is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheMembersAlbumsWithThumbnailsAndTheNewestNews() throws Exception {
        TopActivity top = logIn();
        ListView list = top.findViewById(R.id.myphotolist);
        // The wait covers both rows and the second row's thumbnail drawable, because the thumbnail
        // is set after the adapter. Asserting earlier could find an empty ImageView.
        StandIns.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2
                && ((ImageView) list.getChildAt(1).findViewById(R.id.ImageView)).getDrawable() != null);
        View row = list.getChildAt(0);
        // Row 0 is the later album (2026/11/03 against 2026/05/05). The store name is shown under
        // albumPhotoNum, and the type and count are shown together under albumKbn as 七五三/6枚.
        assertEquals("2026/11/03", text(row, R.id.albumDate));
        assertEquals("渋谷店", text(row, R.id.albumPhotoNum));
        assertEquals("七五三/6枚", text(row, R.id.albumKbn));
        assertEquals("お宮参り/3枚", text(list.getChildAt(1), R.id.albumKbn));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ImageView).getVisibility());
        // The top screen shows only the newest news title, so it is found from the window's decor
        // view rather than from the list.
        assertEquals("年末年始の営業について", text(top.getWindow().getDecorView(), R.id.newsTitle));

        // Clicking the second row must start GalleryActivity with that album's SID (502) and its
        // date as extras.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent gallery = shadowOf(top).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(502, gallery.getIntExtra("SID", -1));
        assertEquals("2026/05/05", gallery.getStringExtra("DATE"));
    }

    @Test
    public void newsListShowsEveryItemAndOpensItsUrl() throws Exception {
        TopActivity top = logIn();
        top.findViewById(R.id.btn_news).performClick();
        NewsListActivity news = StandIns.follow(top, NewsListActivity.class);
        ListView list = news.findViewById(R.id.newsView2);
        StandIns.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
        assertEquals("七五三キャンペーン", text(list.getChildAt(1), R.id.newsTitle));
        assertEquals("11月末まで撮影料が半額です。", text(list.getChildAt(1), R.id.newsText));
        // An item without a URL hides its button (GONE). Item 2 has one, and tapping it starts
        // ACTION_VIEW on URL_ROOT + news/3.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.newsUrlButton).getVisibility());

        list.getChildAt(2).findViewById(R.id.newsUrlButton).performClick();
        Intent browser = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(Utility.URL_ROOT + "news/3"), browser.getData());
    }

    @Test
    public void aRepeatedRequestWorksAndFailuresAreShown() throws Exception {
        TopActivity top = logIn();
        Lib_Album album = new Lib_Album(top);
        album.setPostParam(StandIns.MEMBER, StandIns.PASSWORD, "YOUR_API_KEY", Utility.URL_ROOT);
        // run() is called twice on the same object, to check that a used instance can make a
        // second request and still set mRetAlbum.
        album.run();
        album.run();
        assertTrue(album.mRetAlbum);

        album.setPostParam(StandIns.MEMBER, "wrong", "YOUR_API_KEY", Utility.URL_ROOT);
        album.run();
        // The failure toast is posted to the main looper, so the looper must be idled before the
        // latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("アルバム一覧を取得できませんでした。", ShadowToast.getTextOfLatestToast());

        // Lib_News is given a real NewsListActivity, and a wrong password must end in the news
        // failure toast rather than the album one.
        NewsListActivity newsList = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        Lib_News news = new Lib_News(newsList);
        news.setPostParam(StandIns.MEMBER, "wrong", "YOUR_API_KEY", Utility.URL_ROOT + "newslist/");
        news.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("お知らせを取得できませんでした。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parsersKeepWhatTheyReadBeforeABadValue() {
        Lib_Album album = new Lib_Album(Robolectric.buildActivity(TopActivity.class).get());
        // The second Item's Id "x" is not a number. Parsing keeps what it read before it, so the
        // list holds one item with Id 1.
        ArrayList<AlbumItem> items = album.parseAlbumXml(
                "<Response><Item><Id>1</Id></Item><Item><Id>x</Id></Item></Response>");
        assertEquals(1, items.size());
        assertEquals(1, items.get(0).getId());
        // A null document gives an empty list instead of throwing.
        assertTrue(album.parseNewsXml(null).isEmpty());
        album.serverError = new String[2];
        // serverError is assigned first because checkServerError writes into it. A document with
        // no Error element gives true. An Error document gives false and leaves its Code, E9, in
        // serverError[0].
        assertTrue(album.checkServerError("<Response/>"));
        assertEquals(false, album.checkServerError("<Error><Code>E9</Code><Message>m</Message></Error>"));
        assertEquals("E9", album.serverError[0]);
        // A numeric SendTo still produces an item.
        assertNotNull(album.parseNewsXml("<Response><Item><SendTo>1</SendTo></Item></Response>").get(0));

        Lib_News news = new Lib_News(RuntimeEnvironment.getApplication());
        // Built from the Application, Lib_News keeps the first item and drops the one whose SendTo
        // "x" is not a number, so the size is 1.
        assertEquals(1, news.parseNewsXml("<R><Item><Title>a</Title></Item><Item><SendTo>x</SendTo></Item></R>").size());
        news.serverError = new String[2];
        assertEquals(false, news.checkServerError("<Error><Code>NG</Code></Error>"));
        assertEquals("NG", news.serverError[0]);
        // An empty string counts as an error, unlike <Response/>.
        assertEquals(false, news.checkServerError(""));
    }
}
