/*
 * Runs the Twitter login screen. Whenever it is not recreating a flow already underway and no
 * credentials are stored, it fetches the authorization URL on a background thread and opens
 * ExrTwitterOAuthWebViewActivity. That screen returns the callback URI holding the token and
 * verifier. The verifier is then exchanged for an access token on another thread and saved through
 * ExrTwitter. Every outcome ends in finishLogin, which sets the activity result, records it with
 * SnsManager and closes the screen.
 */
package jp.co.minefen.happilyPhotoViewer.sns.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.co.minefen.happilyPhotoViewer.sns.SnsManager;

import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;

/**
 * ツイッターログイン用のアクティビティ画面<p>
 *
 */
public class ExrTwitterLoginActivity extends Activity {

    /** 承諾拒否処理クエリ **/
    public static final String QUERY_PARAM_DENIED = "denied";

    /** コールバックURLのトークンクエリキー **/
    public static final String QUERY_PARAM_TOKEN = "oauth_token";
    /** コールバックURLのベリファイアクエリキー **/
    public static final String QUERY_PARAM_VERIFIER = "oauth_verifier";

    /**
     * onActivityResult handles the verifier only for this request code.
     */
    private static final int REQUEST_CODE_TWITTER = 10;

    /** 再生成時に引き継ぐOauth認証インスタンスのキー **/
    private static final String KEY_OAUTH = "oauth";

    /** Oauth認証インスタンス **/
    private OAuthAuthorization mOauth = null;
    /** Oauthトークンインスタンス **/
    private AccessToken mToken = null;

    /** ツイッター操作クラス **/
    private ExrTwitter mExTwitter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExTwitter = new ExrTwitter();
        mExTwitter.initialize(this);

        // An account that is already stored finishes at once with success, without any network
        // access. A screen made again (rotation) keeps the flow already started: the web view's
        // result needs its OAuthAuthorization, which holds the request token.
        if (savedInstanceState != null) {
            mOauth = (OAuthAuthorization) savedInstanceState.getSerializable(KEY_OAUTH);
        } else if (!mExTwitter.isTwitterLogin()) {
            executeTwitterOAuth();
        } else {
            finishLogin(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * ツイッター認証を実行する<p>
     * 
     */
    private void executeTwitterOAuth() {
        // Fetching the request token needs network access, so it runs here. startActivityForResult
        // and finishLogin are called from this worker thread as well.
        new Thread(new Runnable() {
            public void run() {
                mOauth = mExTwitter.createOAuthAuthorization();
                String authUrl = mExTwitter.getAuthorizationURL(mOauth, ExrTwitter.CALL_BACK_URL);
                if (authUrl != null) {
                    Intent intent = new Intent(ExrTwitterLoginActivity.this, ExrTwitterOAuthWebViewActivity.class);
                    intent.setData(Uri.parse(authUrl));
                    startActivityForResult(intent, REQUEST_CODE_TWITTER);
                } else {
                    finishLogin(false);
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, from any request code, ends the login as failed.
        if (resultCode != RESULT_OK) {
            finishLogin(false);
        } else {
            if (requestCode == REQUEST_CODE_TWITTER) {
                // Only a URI starting with the app's callback URL is accepted. Anything else
                // counts as a failure.
                if (data != null && data.getData() != null && data.getData().toString().startsWith(ExrTwitter.CALL_BACK_URL)) {
                    String token = data.getData().getQueryParameter(QUERY_PARAM_TOKEN);
                    final String verifier = data.getData().getQueryParameter(QUERY_PARAM_VERIFIER);
                    // Both query values must be present and non-empty, but only the verifier is
                    // passed on to the exchange.
                    if (token != null && token.length() != 0 && verifier != null && verifier.length() != 0) {
                        new Thread(new Runnable() {
                            public void run() {
                                // mOauth must be the object that fetched the authorization URL.
                                // After recreation it is the one restored in onCreate.
                                mToken = mExTwitter.createAccessToken(mOauth, verifier);
                                // Short-circuit: saving is attempted only when the exchange
                                // returned a token.
                                if (mToken == null || !mExTwitter.saveAccessTokenValues(mToken)) {
                                    finishLogin(false);
                                } else {
                                    finishLogin(true);
                                }
                            }
                        }).start();
                    } else {
                        finishLogin(false);
                    }
                } else {
                    finishLogin(false);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores mOauth, which may still be null if the background thread in executeTwitterOAuth
        // has not assigned it yet.
        outState.putSerializable(KEY_OAUTH, mOauth);
    }

    /**
     * Back presses are ignored, so the screen closes only through finishLogin.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * ログイン終了時に呼び出される<p>
     * 
     * @param result ログインに成功した場合true
     */
    private void finishLogin(boolean result) {
        if (result) {
            setResult(Activity.RESULT_OK, null);
        } else {
            setResult(Activity.RESULT_CANCELED, null);
        }
        // The login result is recorded for both success and failure, so a failed attempt also
        // overwrites the stored Twitter login state.
        SnsManager.saveLoginPref(this, SnsManager.SnsType.TWITTER, result);
        finish();
    }

}
