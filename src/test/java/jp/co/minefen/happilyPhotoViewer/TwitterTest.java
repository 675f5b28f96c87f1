package jp.co.minefen.happilyPhotoViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;


import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.minefen.happilyPhotoViewer.sns.twitter.ExrTwitter;
import jp.co.minefen.happilyPhotoViewer.sns.twitter.ExrTwitterLoginActivity;
import jp.co.minefen.happilyPhotoViewer.sns.twitter.ExrTwitterOAuthWebViewActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gcm.GCMRegistrar;

import stubs.server.TwitterServer;

import twitter4j.auth.AccessToken;

/** Link Twitter, share one photo, settings. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    /**
     * Runs before each test: the servers start only on the first call, while the saved member, the
     * SDK context and the image disk cache are set again each time.
     */
    @Before
    public void servers() throws Exception {
        StandIns.launched();
    }

    /** The authorize page fetched as a browser would; its redirect is where the web view goes next. */
    private static String followAuthorizePage(String url) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        con.setSSLSocketFactory(ssl.getSocketFactory());
        con.setHostnameVerifier((h, s) -> true);
        // Redirects are not followed, so the 302 answer stays readable and its Location, the
        // callback URL, is returned rather than fetched.
        con.setInstanceFollowRedirects(false);
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, con.getResponseCode());
        return con.getHeaderField("Location");
    }

    /** The settings' Twitter row through the OAuth web view, as the user links the account. */
    static SettingActivity linkTwitter() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        FacebookTest.clickPref(setting, "twitter_login");
        // The Twitter row starts the login screen for a result; that intent builds
        // ExrTwitterLoginActivity, and its request code goes back with the answer.
        IntentForResult started = shadowOf(setting).getNextStartedActivityForResult();
        ExrTwitterLoginActivity login = Robolectric.buildActivity(ExrTwitterLoginActivity.class, started.intent).setup().get();
        approveInWebView(login, webStarted(login));
        // The login screen may finish only after more looper turns, so the test waits before
        // handing its result back to the settings screen.
        StandIns.waitFor(login::isFinishing);
        FacebookTest.answer(setting, started, login);
        return setting;
    }

    private static IntentForResult webStarted(ExrTwitterLoginActivity login) throws Exception {
        // The web view may start a few looper turns after creation; peeking leaves the intent
        // queued for the get that takes it.
        StandIns.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        return shadowOf(login).getNextStartedActivityForResult();
    }

    /** The OAuth web view that the login screen started, approved by the user; its result goes to login. */
    private static void approveInWebView(ExrTwitterLoginActivity login, IntentForResult webStarted) throws Exception {
        ExrTwitterOAuthWebViewActivity web = Robolectric.buildActivity(ExrTwitterOAuthWebViewActivity.class, webStarted.intent).setup().get();
        WebView view = web.findViewById(R.id.layout_twitter_oauth_webview);
        String callback = followAuthorizePage(shadowOf(view).getLastLoadedUrl());
        // True means the client takes the callback URL itself instead of letting the view load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback));
        FacebookTest.answer(login, webStarted, web);
    }

    @Test
    public void theLoginScreenMadeAgainKeepsItsFlow() throws Exception {
        // The login screen is recreated after it has started the web view, as on a rotation, and
        // the recreated one receives the web view's result.
        ActivityController<ExrTwitterLoginActivity> controller = Robolectric.buildActivity(ExrTwitterLoginActivity.class).setup();
        IntentForResult web = webStarted(controller.get());
        ExrTwitterLoginActivity again = controller.recreate().get();
        approveInWebView(again, web);
        StandIns.waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The recreated screen must not start a second web view; it finishes with RESULT_OK from
        // the first one's answer.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void aRejectedTweetIsReportedAsAFailure() throws Exception {
        ExrTwitter twitter = new ExrTwitter();
        twitter.initialize(RuntimeEnvironment.getApplication());
        twitter.saveAccessTokenValues(new AccessToken(TwitterServer.USER_ID + "-expired", "secret"));
        String url = Utility.URL_ROOT + "image/501/1.jpg";
        assertFalse(twitter.commitImage("家族写真", url));

        // The Twitter share flag is saved on, so the share screen below posts to Twitter with the
        // same refused token.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isShareTwitter", true).commit();
        SharePhotoActivity share = Robolectric.buildActivity(SharePhotoActivity.class,
                new Intent().putExtra("URL", url)).setup().get();
        share.findViewById(R.id.btn_sharephoto).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The post runs off the main thread; the test waits until a dialog shows the failure text
        // carrying the server's error code.
        StandIns.waitFor(() -> "Twitterへのアップロードに失敗しました。(エラーコード: 89)".equals(
                String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
    }

    @Test
    public void linkingThroughTheWebViewShowsTheScreenNameAndTappingAgainUnlinks() throws Exception {
        SettingActivity setting = linkTwitter();
        Preference row = setting.findPreference("twitter_login");
        // The screen name appears only after the account has been looked up, hence the wait.
        StandIns.waitFor(() -> ("設定済み : " + TwitterServer.SCREEN_NAME).equals(String.valueOf(row.getSummary())));
        // A second tap unlinks at once: the summary is back to its unset text right after the
        // click.
        FacebookTest.clickPref(setting, "twitter_login");
        assertEquals("未設定", row.getSummary().toString());
    }

    @Test
    public void webViewBackCancels() {
        // The page is never fetched; only the back press matters, and it must end the web view
        // with RESULT_CANCELED.
        Intent page = new Intent().setData(android.net.Uri.parse("https://127.0.0.1:1/oauth/authorize"));
        ExrTwitterOAuthWebViewActivity web = Robolectric.buildActivity(ExrTwitterOAuthWebViewActivity.class, page).setup().get();
        web.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
    }

    @Test
    public void sharingOnePhotoPostsToFacebookThenTweetsWithTheChosenExtras() throws Exception {
        // The two settings taps change the options behind the hashtag and the link seen in the
        // expected tweet.
        linkTwitter();
        FacebookTest.linked("山田花子");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        FacebookTest.clickPref(setting, getString(R.string.conf_tweet_key));
        FacebookTest.clickPref(setting, getString(R.string.conf_url_key));
        int tweets = StandIns.twitter.posts.size();

        String url = Utility.URL_ROOT + "image/502/2.jpg";
        SharePhotoActivity share = Robolectric.buildActivity(SharePhotoActivity.class,
                new Intent().putExtra("URL", url)).setup().get();
        // the photo is fetched off the main thread, then shown
        StandIns.waitFor(() -> share.findViewById(R.id.share_photo_image).getVisibility() == android.view.View.VISIBLE);
        // linking Twitter turned its toggle on; Facebook's is switched on here
        assertTrue(((android.widget.ToggleButton) share.findViewById(R.id.sw_twitter)).isChecked());
        share.findViewById(R.id.sw_facebook).performClick();
        // 60 characters: with the hashtag, the link and the picture's URL they fit in 140
        String caption = "家族写真".repeat(15);
        ((EditText) share.findViewById(R.id.share_caption)).setText(caption);
        share.findViewById(R.id.btn_sharephoto).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("選択した写真を\nFacebookとTwitterにアップロードします。\nよろしいですか？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Comparing with the confirm dialog keeps the wait from passing before the new dialog
        // titled 完了 replaces it.
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestDialog() != confirm
                && "完了".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())));

        JSONArray photos = FacebookTest.graph("me/photos");
        assertEquals(1, photos.length());
        assertEquals(caption, photos.getJSONObject(0).getString("caption"));
        assertEquals(tweets + 1, StandIns.twitter.posts.size());
        TwitterServer.Post tweet = StandIns.twitter.posts.get(tweets);
        // The tweet is the caption, two spaces, the hashtag, two spaces, a newline and the link.
        assertEquals(caption + "  #happilyphoto  \nhttp://www.photopage.example/", tweet.text);
        // The attached media must equal the bytes served at the photo's URL, so the image is sent
        // as fetched.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(in.readAllBytes(), tweet.media);
        }
    }

    @Test
    public void sharingWithNoLinkedServiceOffersTheSettings() {
        SharePhotoActivity share = Robolectric.buildActivity(SharePhotoActivity.class,
                new Intent().putExtra("URL", Utility.URL_ROOT + "image/501/1.jpg")).setup().get();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("共有先のアカウントが登録されていません。\n登録しますか？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The settings are started for a result with AUTH set to ACTION_SHARE_SETTING; -1 would
        // mean the extra is missing.
        assertEquals(SettingActivity.ACTION_SHARE_SETTING, shadowOf(share).getNextStartedActivityForResult().intent.getIntExtra("AUTH", -1));
    }

    @Test
    public void settingsRegisterPushSaveAutoLoginAndOpenTheInquiry() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The first tap registers for push messages and stores an id; the second tap unregisters
        // and clears it.
        FacebookTest.clickPref(setting, "push_message_pref");
        assertTrue(GCMRegistrar.getRegistrationId(setting).length() > 0);
        FacebookTest.clickPref(setting, "push_message_pref");
        assertEquals("", GCMRegistrar.getRegistrationId(setting));

        FacebookTest.clickPref(setting, "auto_login_pref");
        assertTrue(((CheckBoxPreference) setting.findPreference("auto_login_pref")).isChecked());
        assertTrue(Utility.isAutoLogin(setting));

        // The inquiry row asks first; its positive button, once the looper runs what it posted,
        // opens the browser on URL_INQUIRY.
        FacebookTest.clickPref(setting, "inquiry");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent browser = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Utility.URL_INQUIRY, browser.getDataString());
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
