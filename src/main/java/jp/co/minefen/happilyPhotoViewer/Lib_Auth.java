/*
 * Authenticates a user id and password against a server in the background and passes the outcome
 * to LoginActivity. The caller sets credentials, key and URL with setParam and calls startAuth.
 * run() hands them to checkAuth, which encrypts them, posts them, screens the reply with
 * checkServerError and reads the Auth and Mid values through parseAuthXml. The boolean result goes
 * into mRetAuth and, together with serverError[0], decides in mAuthHandler between RESULT_OK,
 * RESULT_FAILED and RESULT_ERROR. On success the handler saves the id and password under the
 * "userid" and "password" preference keys.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.StringReader;
import java.net.URLEncoder;

import javax.crypto.Cipher;

import net.iharder.Base64;

import org.xmlpull.v1.XmlPullParser;

public class Lib_Auth implements Runnable {

    /**
     * When set to 1, checkAuth replaces the server reply with a fixed XML string after posting.
     */
    private int LIB_AUTH_DEBUG = 0;		// DEBUGモード

    private final String TAG = "Lib_Auth";
    static final int RESULT_OK     = 1;
    static final int RESULT_FAILED = 2;
    static final int RESULT_ERROR  = 3;

    Context mContext;
    Lib_HttpConnect mHttpCnt;
    Thread mThread;
    Lib_Util mUtil;
    /**
     * Written by run() on the worker thread and read by mAuthHandler.
     */
    boolean mRetAuth;
    String[] serverError;
    boolean checkAuth;
    /**
     * Starts empty and is set from the Mid value only when the Auth value is "OK".
     */
    String memberId;
    int mMode;
    String mUID;
    String mPASS;
    String mURL;
    String mKEY;
    LoginActivity mActivity;

    /**
     * Because of the cast, c must be a LoginActivity or construction throws ClassCastException.
     */
    public Lib_Auth(Context c) {
        mContext  = c;
        mHttpCnt = new Lib_HttpConnect(c);
        mUtil    = new Lib_Util(c);
        mRetAuth = false;
        memberId = "";
        mActivity = (LoginActivity)c;
    }

    /**
     * Unlike Lib_Album, posts straight to baseurl with no path appended. Returns true only for a
     * reply that passes checkServerError and whose Auth text is "OK". Any exception, including a
     * null key or a reply with no Auth element (pData[0] null), ends in the empty catch and
     * returns false with serverError[0] at its default, giving RESULT_ERROR.
     */
    public boolean checkAuth(String id, String pass, String key, String baseurl) {
        OutLog.LOG_D(TAG, "----- Lib_Auth checkAuth() -----");

        boolean ret = false;
        String fromPost;

        // サーバーエラー初期化(暗号化の失敗もRESULT_ERRORとして返せるよう先に行う)
        serverError = new String[2];
        serverError[0] = "通信エラー";
        serverError[1] = "エラー詳細を取得できませんでした。";

        // 認証処理
        try {
            String P1 = "sFid=" + id + "&sTime=" + mUtil.getDate();
            String P2 = pass;

            OutLog.LOG_D(TAG,"String P1	= " + P1);

            // 暗号化
            Cipher c = Lib_Util.getCBCCipher(key.getBytes());
            byte[] enP1 = c.doFinal(P1.getBytes());
            byte[] iv1 = c.getIV();
            String enmP1 = Base64.encodeBytes(enP1);
            String niv1 = Base64.encodeBytes(iv1);
            OutLog.LOG_D(TAG,"encrypt P1	= " + enmP1);
            OutLog.LOG_D(TAG,"encrypt IV1	= " + niv1);

            c = Lib_Util.getCBCCipher(key.getBytes());
            byte[] enP2 = c.doFinal(P2.getBytes());
            byte[] iv2 = c.getIV();
            String enmP2 = Base64.encodeBytes(enP2);
            String niv2 = Base64.encodeBytes(iv2);
            OutLog.LOG_D(TAG,"encrypt P2		= " + enmP2);
            OutLog.LOG_D(TAG,"encrypt IV2			= " + niv2);


            // mURL is set to the URL actually used; run() passes in this same field's value.
            mURL = baseurl;
            String param = "p1=" + URLEncoder.encode(enmP1, "UTF-8") + "&iv1=" + URLEncoder.encode(niv1, "UTF-8")
                    + "&p2=" + URLEncoder.encode(enmP2, "UTF-8") + "&iv2=" + URLEncoder.encode(niv2, "UTF-8");

            OutLog.LOG_D(TAG,"Lib_Auth::アクセスURL = " + mURL);
            OutLog.LOG_D(TAG,"Lib_Auth::param = " + param);

            fromPost = mHttpCnt.doPost(mURL, param);
            if(1 == LIB_AUTH_DEBUG )
            {
                String dfrom = "OK";
                fromPost = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data><Result>"+dfrom+"</Result>"+"<Mid>121212</Mid><Date>hh:mm:ss</Date></Data>";
            }

            OutLog.LOG_D(TAG,"fromPost	= " + fromPost);

            // A missing reply is marked "NG" and is reported as RESULT_FAILED.
            if( fromPost == null ) {
                serverError[0] = "NG";
                ret = false;
            }else{
                // エラーチェック
                if(checkServerError(fromPost)){
                    if( fromPost != null ){
                        String[] pData = parseAuthXml(fromPost);
                        if( pData[0].equals("OK") ){
                            memberId = pData[1];
                            ret = true;
                        }else{
                            // Any Auth text other than "OK" becomes the code. "NG", which is also
                            // what a parse error yields, maps to RESULT_FAILED, and any other text
                            // maps to RESULT_ERROR.
                            serverError[0] = pData[0];
                            ret = false;
                        }
                    }
                }else{
                    ret = false;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Reloads the saved id and password into mUID and mPASS, so a following run() without setParam
     * sends them, and clears the checkAuth flag.
     */
    void dispAuthAlert(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        try{
            mUID = sp.getString("userid", "");
            mPASS = sp.getString("password", "");
        }catch(Exception e){
        }
        checkAuth = false;
    }

    public void setParam(String id, String pass, String key, String url){
        mUID  = id;
        mPASS = pass;
        mKEY  = key;
        mURL  = url;
    }
    public String getID(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mUID = sp.getString("userid", "");
        return mUID;
    }

    public String getPASS(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPASS = sp.getString("password", "");
        return mPASS;
    }

    public void startAuth(){
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        // Unlike Lib_Album.run there is no preference fallback: null fields are passed as they
        // are, and a null key fails inside checkAuth and gives RESULT_ERROR.
        String id = mUID;
        String pass = mPASS;
        String key = mKEY;
        String url = mURL;
        OutLog.LOG_D(TAG, "Lib_Auth::id		== " + id);

        mRetAuth = checkAuth(id, pass, key, url);

        mAuthHandler.sendEmptyMessage(0);
    }

    private Handler mAuthHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // On success the stored credentials are mUID and mPASS, the fields run() sent, so
            // getID, getPASS and Lib_Album.run later read them back. The finally block still
            // reports RESULT_OK if saving throws.
            if(mRetAuth){
                OutLog.LOG_D(TAG, "Lib_Auth::		認証成功 ");
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor edit = sp.edit();
                try{
                    edit.putString("userid", mUID);
                    edit.putString("password", mPASS);
                    edit.commit();
                }catch(Exception e){
                }finally{
                    // 認証結果をアクティビティへ返す
                    mActivity.authResult(RESULT_OK);
                }
            }else{
                if(serverError[0].equals("NG")){
                    OutLog.LOG_D(TAG, "Lib_Auth::		認証失敗 ");
                    // 認証結果をアクティビティへ返す
                    mActivity.authResult(RESULT_FAILED);
                }else{
                    OutLog.LOG_D(TAG, "Lib_Auth::		認証エラー ");
                    // 認証結果をアクティビティへ返す
                    mActivity.authResult(RESULT_ERROR);
                }
            }
        }
    };

    /**
     * Index 0 holds the text of the last Auth element and index 1 the member id (Mid). A parse
     * error sets index 0 to "NG", which is reported as RESULT_FAILED.
     */
    String[] parseAuthXml(String val)  {
        // A slot stays null when its element is absent. Mid is matched at any depth, not only
        // inside a particular parent.
        String[] getData = new String[3];

        OutLog.LOG_D(TAG,":parseAuthXml>>>>START");

        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();

            xmlPullParser.setInput(new StringReader(val));

            int eventType = xmlPullParser.next();

            while(eventType != XmlPullParser.END_DOCUMENT) {

                if(eventType == XmlPullParser.START_TAG) {

                    String tag = xmlPullParser.getName(); //タグ名を取得

                    if(tag.equals("Auth")){
                        getData[0] = xmlPullParser.nextText();
                        OutLog.LOG_D(TAG, "getData[0] =" + getData[0]);
                    }else if(tag.equals("Mid")){
                        getData[1] = xmlPullParser.nextText();
                    }
                }
                //次の要素へ移動
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            getData[0]="NG";
            OutLog.LOG_D(TAG,"ERROR parseAuthXml");
        }

        return getData;
    }

    /**
     * Performs the same check as Lib_Album.checkServerError: true unless the first element is
     * Error, whose Code and Message go into serverError before false is returned. A Code of NG
     * therefore yields RESULT_FAILED.
     */
    boolean checkServerError(String val){
        //エラータグが存在するかチェック
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(val));

            // エラーコードチェック
            p.next();
            String tag = p.getName();

            if( tag.equals("Error") ){
                int eventType;
                OutLog.LOG_D(TAG, "エラーでした");

                while ( true ){
                    eventType = p.next();
                    if( eventType == XmlPullParser.END_DOCUMENT ){
                        return false;
                    }else if(eventType == XmlPullParser.START_TAG){
                        tag = p.getName();
                        if( tag.equals("Code")){
                            serverError[0] = p.nextText();
                        }else if(tag.equals("Message")){
                            serverError[1] = p.nextText();
                        }else continue;
                    }else continue;
                }
            }
        }catch (Exception e) {
            OutLog.LOG_D(TAG, "checkServerError::parseError " + e.toString());
            return false;
        }
        return true;
    }
}
