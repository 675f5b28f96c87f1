/*
 * Handles Twitter login, stored credentials and image posting on top of twitter4j. Login runs
 * createOAuthAuthorization, then getAuthorizationURL, then createAccessToken(oauth, verifier),
 * then saveAccessTokenValues, which writes the token, secret, a status flag and the screen name to
 * a private SharedPreferences file. Later calls build a new Twitter client from those stored
 * values through getTwitterInstance(), so any instance can post once initialize has supplied a
 * Context. Every preference read or write goes through that Context. Uploads take a local file or
 * an image URL. Each async variant starts its own thread, and the batch variant posts list items
 * one at a time while isInit stays true.
 */
package jp.co.minefen.happilyPhotoViewer.sns.twitter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * ツイッター関連の機能クラス<p>
 *
 */
public class ExrTwitter {

    /** ログイン用プリファレンス **/
    private static final String TWITTER_PREF_NAME = "pref_twitter_conf";
    /** ログイン状態チェック用値キー **/
    private static final String PREF_VAL_KEY_STATUS = "status";
    /** アクセストークン設定値キー **/
    private static final String PREF_VAL_KEY_TOKEN = "oauth_token";
    /** トークンシークレット設定値キー **/
    private static final String PREF_VAL_KEY_SECRET = "oauth_token_secret";
    /** ツイッター名設定値キー **/
    private static final String PREF_VAL_KEY_NAME = "twitter_name";

    /** ツイッター開発者コンシューマーキー **/
    private static String ConsumerKey = "YOUR_CONSUMER_KEY";
    /** ツイッター開発者コンシューマーシークレット **/
    private static String ConsumerSecret = "YOUR_CONSUMER_SECRET";

    /** ツイッター文字数制限値 **/
    public static final int MAX_MESSAGE_LENGTH = 140;

    /** URL付加文字数値 **/
    public static final int PIC_TWITTER_COM_LENGTH = 23 + 4;

    /** コールバックURL **/
    public static final String CALL_BACK_URL = "happily://viewer";

    /**
     * Once set, this token is returned by createAccessToken(Application) without reading the
     * preferences again, until removeLogin clears it.
     */
    private AccessToken mAccessToken = null;
    /**
     * Written by initialize and destroy and read by the batch upload thread; volatile makes
     * destroy's write visible to that loop.
     */
    private volatile boolean isInit = false;

    /**
     * Null until initialize runs. getSharedPreferences dereferences it, so initialize must come
     * before any method that touches preferences.
     */
    private Context mContext = null;

    /**
     * ツイッタークラスを初期化する
     *
     */
    public void initialize(Context context) {
        mContext = context;
        isInit = true;
    }

    /**
     * 終了処理。実行中の連続アップロードを止める
     *
     */
    public void destroy() {
        isInit = false;
    }

    /**
     * ツイッター用のアクセストークンと、トークンシークレットを保存するメソッド<p>
     *
     * @param aToken ツイッター用アクセストークン
     * @return true 保存に成功した場合。false 保存に失敗した場合
     */
    public boolean saveAccessTokenValues(AccessToken aToken) {
        // Fails with false when the token is null or when the token or secret is empty, without
        // writing anything.
        boolean ret = false;
        if (aToken != null) {
            String token = aToken.getToken();
            String secret = aToken.getTokenSecret();
            if (token != null && token.length() != 0 && secret != null && secret.length() != 0) {
                SharedPreferences pref = getSharedPreferences();
                // Built from the token passed in, not from preferences, because the new values are
                // not stored yet at this point.
                Twitter tw = getTwitterInstance(aToken);
                String name = null;
                try {
                    // Makes a network request with the new token, so the caller must be off the
                    // main thread. If it fails, name stays null and the save below still goes
                    // ahead.
                    name = tw.getScreenName();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (TwitterException e) {
                    e.printStackTrace();
                }

                // Each value gets its own commit. The && chain stops at the first failed commit,
                // so keys written before that failure stay written and the method returns false.
                if (pref != null && pref.edit().putString(PREF_VAL_KEY_TOKEN, token).commit()
                        && pref.edit().putString(PREF_VAL_KEY_SECRET, secret).commit()
                        && pref.edit().putString(PREF_VAL_KEY_STATUS, "available").commit()
                        && pref.edit().putString(PREF_VAL_KEY_NAME, name).commit()) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * ツイッター用のアクセストークンを取得するメソッド<p>
     *
     * @return null 取得失敗した場合
     */
    public String getTokenValue() {
        SharedPreferences pref = getSharedPreferences();
        // A missing key gives an empty string rather than null; isTwitterLogin and
        // getTwitterInstance treat empty the same as absent.
        return (pref == null) ? null : pref.getString(PREF_VAL_KEY_TOKEN, "");
    }

    /**
     * ツイッター用のアクセストークンシークレットを取得するメソッド<p>
     *
     * @return null 取得失敗した場合
     */
    public String getSecretValue() {
        SharedPreferences pref = getSharedPreferences();
        return (pref == null) ? null : pref.getString(PREF_VAL_KEY_SECRET, "");
    }

    /****
     * ツイッターログイン状態を取得するメソッド。<p>
     *
     * @return false ログインされていない場合
     */
    public boolean isTwitterLogin() {
        // Only checks that both stored values are non-empty; it does not contact Twitter, so a
        // revoked token still counts as logged in.
        boolean ret = false;
        String token = getTokenValue();
        String secret = getSecretValue();
        if (token != null && token.length() != 0 && secret != null && secret.length() != 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * ツイッター用のアクセストークンを生成するメソッド<p>
     *
     * @param app アプリケーションインスタンス
     * @return AccessToken 成功の場合。null 失敗の場合
     */
    public AccessToken createAccessToken(Application app) {
        // Cached after the first successful read. An empty token or secret returns null and leaves
        // the cache empty, so the next call reads preferences again.
        if (mAccessToken == null) {
            String token = getTokenValue();
            String secret = getSecretValue();
            if (token != null && token.length() != 0 && secret != null && secret.length() != 0) {
                mAccessToken = new AccessToken(token, secret);
            } else {
                return null;
            }
        }
        return mAccessToken;
    }

    /**
     * ツイッターログインの際のURLを取得する<p>
     *
     * @param oauth 認証用オブジェクト
     * @param callbackurl コールバック用URL
     * @return 認証URL。失敗の場合null
     */
    public String getAuthorizationURL(OAuthAuthorization oauth, String callbackurl) {
        String ret = null;
        try {
            // Network call that fetches a request token. The same oauth object must later be
            // passed to createAccessToken(oauth, verifier) for the verifier exchange to match.
            ret = oauth.getOAuthRequestToken(callbackurl).getAuthorizationURL();
            if (ret.startsWith("http://")) {
                ret = ret.replace("http://", "https://");
            }
        } catch (TwitterException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * コンフィグレーションを生成するメソッド。アクセストークンも同時に設定する。<p>
     *
     * @param token アクセストークン
     * @param secret アクセストークンシークレット
     * @return Configuration コンフィグレーション
     */
    public Configuration createBuildConfiguration(String token, String secret) {
        // A new builder is made on each call, so every Twitter or OAuth object gets its own
        // Configuration with the shared consumer key and secret.
        ConfigurationBuilder cbuilder = new ConfigurationBuilder();
        cbuilder.setOAuthConsumerKey(ConsumerKey);
        cbuilder.setOAuthConsumerSecret(ConsumerSecret);
        cbuilder.setOAuthAccessToken(token);
        cbuilder.setOAuthAccessTokenSecret(secret);

        return cbuilder.build();
    }

    /**
     * OAuth認証用インスタンスを生成するメソッド。<p>
     *
     * @return 認証用OAuth処理クラス
     */
    public OAuthAuthorization createOAuthAuthorization() {
        // Null access values give a configuration with only the consumer credentials, which is
        // what the request-token step needs.
        Configuration conf = createBuildConfiguration(null, null);
        OAuthAuthorization oauth = new OAuthAuthorization(conf);
        oauth.setOAuthAccessToken(null);
        return oauth;
    }

    /**
     * アクセストークンを生成するメソッド<p>
     *
     * @param oauth 認証用OAuthAuthorizationクラス
     * @param verifier 認証完了トークン。ツイッターサービスから取得したもの。
     * @return AccessToken 成功の場合。失敗の場合はnull
     */
    public AccessToken createAccessToken(OAuthAuthorization oauth, String verifier) {
        try {
            // Network exchange of the verifier for an access token. The result is only cached
            // here; the caller must pass it to saveAccessTokenValues for other instances to see
            // it.
            mAccessToken = oauth.getOAuthAccessToken(verifier);
        } catch (TwitterException e) {
            e.printStackTrace();
            // A failed exchange must not hand back a token from an earlier login.
            mAccessToken = null;
        }
        return mAccessToken;
    }

    /**
     * 指定のアクセストークンでTwitter4jのサービスエンドポイントを取得する<p>
     * 
     * @return Twitterインスタンス
     */
    public Twitter getTwitterInstance(AccessToken token) {

        // Configuration作成
        Configuration conf = createBuildConfiguration(token.getToken(), token.getTokenSecret());
        // Returns a client for the given token regardless of what is stored. The token argument
        // must be non-null because it is dereferenced above.
        TwitterFactory twitterFactory = new TwitterFactory(conf);
        return twitterFactory.getInstance();
    }

    /**
     * 非同期にツイッターに画像をUPする<p>
     * 
     */
    public void execAsyncCommitImage(final String msg, final File file) {
        // Runs on a new thread, and the boolean result of commitImage is dropped, so the caller
        // gets no outcome.
        new Thread(new Runnable() {
            public void run() {
                commitImage(msg, file);
            }
        }).start();
    }

    /**
     * 非同期にツイッターに画像をUPする<p>
     * 
     */
    public void execAsyncCommitImage(final String msg, final String url) {
        // Same as the file variant: a new thread per call and no result returned to the caller.
        new Thread(new Runnable() {
            public void run() {
                commitImage(msg, url);
            }
        }).start();
    }

    /**
     * 非同期にツイッターに複数の画像を1件ずつUPする<p>
     * 
     */
    public void execAsyncCommitImage(final String msg, final String ext, final ArrayList<String> list,
            final TwitterUpLoadListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Items upload one after another on this single thread. isInit is checked before
                // each item, so destroy stops the loop only after the upload in progress has
                // finished.
                for (int i = 0; i < list.size() && isInit; i++) {
                    // Reset from msg on each pass so the suffix is not appended again for each
                    // item.
                    String str = msg;
                    String org = " " + ext;
                    // What is added to msg: the extension text and the picture URL.
                    int tmpLength = org.length() + PIC_TWITTER_COM_LENGTH;
                    // Only when the additions alone reach 140 characters is nothing uploaded, and
                    // the listener is never called. A longer msg is cut to the room left.
                    if (tmpLength < ExrTwitter.MAX_MESSAGE_LENGTH) {
                        // Example: ext "#tag" gives org " #tag" (5 chars) and tmpLength 5 + 27 =
                        // 32. A 120-char msg gives 152, which is over 140, so msg is cut to its
                        // first 108 chars and org is appended, making 113.
                        int msgLength = str.length() + tmpLength;
                        if (MAX_MESSAGE_LENGTH < msgLength) {
                            str = msg.substring(0, MAX_MESSAGE_LENGTH - tmpLength);
                            str += org;
                        } else {
                            str += org;
                        }
                        // Called with the stored credentials on this thread, so the listener's
                        // callbacks also arrive here, not on the UI thread.
                        commitImage(str, list.get(i), listener);
                    }
                }
            }
        }).start();
    }

    /**
     * ツイッターに画像をUPする<p>
     * 
     * @return false 失敗した場合
     */
    public boolean commitImage(String msg, File file) {
        // Uses the credentials in preferences, not mAccessToken. With none stored it returns false
        // without any network access.
        boolean ret = false;
        Twitter twitter = getTwitterInstance();
        if (twitter != null) {
            StatusUpdate status = new StatusUpdate(msg);
            status.media(file);

            try {
                // The upload and the status post happen in this one blocking call, so this method
                // must not run on the main thread.
                twitter.updateStatus(status);
                ret = true;
            } catch (TwitterException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * ツイッターに画像をUPする<p>
     * 
     * @return false 失敗した場合
     */
    public boolean commitImage(String msg, String url) {
        boolean ret = false;
        Twitter twitter = getTwitterInstance();
        if (twitter != null) {

            URL imageUrl = null;
            try {
                imageUrl = new URL(url);
            } catch (MalformedURLException e2) {
                e2.printStackTrace();
                // An unparsable URL ends the call with false before anything is fetched.
                return ret;
            }

            // URL.getFile returns the path together with any query string, and that string is
            // passed as the media name.
            String filename = imageUrl.getFile();

            StatusUpdate status = new StatusUpdate(msg);
            try {
                // Opens a connection to the image source here. twitter4j reads the stream during
                // updateStatus, so the download and the upload both happen inside this method.
                status.media(filename, imageUrl.openStream());
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                return ret;
            } catch (IOException e1) {
                e1.printStackTrace();
                return ret;
            }

            try {
                twitter.updateStatus(status);
            } catch (TwitterException te) {
                te.getErrorCode();
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }
            // Reached only when updateStatus returned without throwing.
            ret = true;
        }
        return ret;
    }

    /**
     * ツイッターに画像をUPし、結果をリスナーに通知する<p>
     * 
     */
    public void commitImage(String msg, String url, TwitterUpLoadListener listener) {
        // With no stored credentials the method returns without calling the listener at all. On
        // every other path exactly one callback fires.
        Twitter twitter = getTwitterInstance();
        if (twitter != null) {

            URL imageUrl = null;
            try {
                imageUrl = new URL(url);
            } catch (MalformedURLException e2) {
                e2.printStackTrace();
                // Id -1 marks failures that carry no Twitter error code. The listener must be
                // non-null on every path.
                listener.onError(e2, -1);
                return;
            }

            String filename = imageUrl.getFile();

            StatusUpdate status = new StatusUpdate(msg);
            try {
                status.media(filename, imageUrl.openStream());
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                listener.onError(e1, -1);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
                listener.onError(e1, -1);
                return;
            }

            try {
                twitter.updateStatus(status);
                listener.onSuccess();
            } catch (TwitterException te) {
                // The Twitter error code is passed through so the listener can tell rate limits
                // and similar errors apart from local failures.
                int errorId = te.getErrorCode();
                listener.onError(te, errorId);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError(e, -1);
            }
        }
    }

    /**
     * Twitter4jのサービスエンドポイントを取得する<p>
     * 
     * @return nullの場合は失敗
     */
    public Twitter getTwitterInstance() {
        // A new client is built from preferences on each call. Nothing is cached, so a token saved
        // by another ExrTwitter instance is picked up immediately.
        Twitter twitter = null;

        String token = getTokenValue();
        String secret = getSecretValue();
        if (!(token == null || token.length() == 0 || secret == null || secret.length() == 0)) {
            // Configuration作成
            Configuration conf = createBuildConfiguration(token, secret);
            TwitterFactory twitterFactory = new TwitterFactory(conf);
            twitter = twitterFactory.getInstance();
        }
        return twitter;
    }

    /**
     * ツイッターログイン情報を削除するメソッド<p>
     *
     */
    public void removeLogin() {
        SharedPreferences pref = getSharedPreferences();
        if (pref != null) {
            // All four keys are removed through one editor and a single commit.
            SharedPreferences.Editor edt = pref.edit();
            edt.remove(PREF_VAL_KEY_TOKEN);
            edt.remove(PREF_VAL_KEY_SECRET);
            edt.remove(PREF_VAL_KEY_STATUS);
            edt.remove(PREF_VAL_KEY_NAME);
            edt.commit();
        }
        // Clearing the cache makes the next createAccessToken(Application) read preferences again,
        // which by then are empty.
        mAccessToken = null;
    }

    /**
     * ツイッター名を保存する<p>
     * 
     * @param name 保存するツイッター名
     * @return true 成功した場合
     */
    public boolean saveScreenName(String name) {
        SharedPreferences pref = getSharedPreferences();
        // Returns false without writing when preferences are unavailable. A null name is passed on
        // to the editor as is.
        return (pref != null) ? pref.edit().putString(PREF_VAL_KEY_NAME, name).commit() : false;
    }

    /**
     * ツイッター名を取得する<p>
     * 
     * @return null 取得出来なかった場合
     */
    public String getScreenName() {
        SharedPreferences pref = getSharedPreferences();
        return (pref == null) ? null : pref.getString(PREF_VAL_KEY_NAME, "");
    }

    /**
     * リクエストクラス<p>
     * 
     *
     */
    public interface TwitterRequest {
        /**
         * リクエスト処理<p>
         * 
         * @return リクエスト結果
         */
        public Object doRequest();

        /**
         * リクエスト結果<p>
         */
        public void onResult(Object result);
    }
    
    /**
     * リクエストを別スレッドで実行する<p>
     * 
     * @param request 実行するリクエスト
     */
    public void doGetRequest(final TwitterRequest request) {
        new Thread(new Runnable() {
            public void run() {
                // doRequest and onResult both run on the new thread, so onResult implementations
                // must not touch views directly.
                request.onResult(request.doRequest());
            }
        }).start();
    }

    /**
     * ツイッターからツイッター名を非同期で取得する<p>
     * 
     */
    public void execGetTwitterName() {
        doGetRequest(new TwitterRequest() {
            @Override
            public Object doRequest() {
                Twitter twitter = getTwitterInstance();
                String name = null;
                if (twitter != null) {
                    try {
                        name = twitter.getScreenName();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Null when there are no credentials or the lookup failed.
                return name;
            }

            @Override
            public void onResult(Object object) {
                // A null result fails the instanceof check, so the name already stored is kept
                // rather than overwritten.
                if (object instanceof String) {
                    String name = (String) object;
                    saveScreenName(name);
                }
            }
        });
    }

    /**
     * ツイッターアップロードリスナー<p>
     * 
     *
     */
    public interface TwitterUpLoadListener {
        /**
         * アップロード成功時に呼び出される<p>
         */
        public void onSuccess();

        /**
         * アップロードエラー発生時に呼び出される<p>
         * 
         * @param e エクセプション
         * @param id エラーID
         */
        public void onError(Exception e, int id);        
        
    }
    
    /**
     * @return ツイッター設定用プリファレンス
     *
     */
    private SharedPreferences getSharedPreferences() {
        // Every ExrTwitter instance built on the same application reads this one private file.
        // That is how a login saved by the login screen reaches other instances.
        return mContext.getSharedPreferences(TWITTER_PREF_NAME, Context.MODE_PRIVATE);
    }
}
