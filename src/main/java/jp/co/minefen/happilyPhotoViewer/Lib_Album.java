/*
 * Logs in to the album server with an encrypted id and password, fetches the news list and the
 * shooting list in one background pass, parses both XML replies into item lists and reports the
 * outcome to TopActivity. Callers set the base URL, key and optional paging and sort values
 * through the setters, then call startRequest. run() fills a missing id or password from the
 * default SharedPreferences and calls startConnect, whose boolean goes into mRetAlbum.
 * mAlbumHandler then reads mRetAlbum and serverError[0], which startConnect and checkServerError
 * fill, to pick RESULT_OK, RESULT_FAILED or RESULT_ERROR, while the parsed lists wait in
 * mAlbumList and mNewsList for their getters.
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
import java.util.ArrayList;

import javax.crypto.Cipher;

import net.iharder.Base64;

import org.xmlpull.v1.XmlPullParser;

/**
 * Runs the album and news fetch on a worker thread and reports back through mAlbumHandler.
 * mAlbumHandler is created with this object, so it posts to the thread that built it. mContext must
 * be a TopActivity, because handleMessage casts it.
 */
public class Lib_Album implements Runnable {

    private final String TAG = "Lib_Album";

    /**
     * Result codes handed to TopActivity.albumResult by mAlbumHandler.
     */
    static final int RESULT_OK     = 1;
    static final int RESULT_FAILED = 2;
    static final int RESULT_ERROR  = 3;

    static final int REQUEST_MODE_AUTH  = 1;
    static final int REQUEST_MODE_ALBUM = 2;
    static final int REQUEST_MODE_PHOTO = 3;
    static final int REQUEST_MODE_NEWS  = 4;

    Context mContext;
    Lib_HttpConnect mHttpCnt;
    AlbumAdapter mAlbumAdapter;
    PhotoAdapter mPhotoAdapter;
    ArrayList<AlbumItem> mAlbumList;
    ArrayList<NewsItem> mNewsList;
    Thread mThread;
    Lib_Util mUtil;
    /**
     * Outcome of the last startConnect, written on the worker thread in run() and read in
     * mAlbumHandler once the message arrives.
     */
    boolean mRetAlbum;
    /**
     * Two slots, [0] a code and [1] a message. startConnect resets them to local default texts, a
     * missing album reply sets [0] to "NG", and checkServerError overwrites them from an Error
     * reply's Code and Message.
     */
    String[] serverError;
    boolean checkAuth;
    String memberId;
    String mXML;

    private String mUID = null;
    private String mPASS = null;
    private String mURL = null;
    private String mKEY = null;
    private int mMODE = 0;
    /**
     * Set in startConnect to baseurl plus "newslist/", next to the shootinglist URL built there.
     */
    private String mNewsURL = null;

    // アルバムリクエスト時パラメータ
    private int mLM = 0;                    // 取得件数
    private int mOF = 0;                    // オフセット
    private String mSO = null;              // ソート区分
    private String mOR = null;              // オーダー区分

    // フォトリクエスト時パラメータ
    private String mSID = null;             // 店舗ID

    /**
     * The HTTP helper and the utility share this Context. mAlbumHandler, a field initialiser, is
     * created before this body runs, so it binds to the constructing thread.
     */
    public Lib_Album(Context c){
        mContext = c;
        mHttpCnt = new Lib_HttpConnect(c);
        mUtil = new Lib_Util(c);
        mRetAlbum = false;
    }

    /**
     * Runs on the worker thread from run(). Returns true only when the album post returned text
     * that checkServerError accepts, after both lists are parsed. A null key or any encryption or
     * encoding failure lands in the outer catch and returns false with serverError[0] still at its
     * default, which the handler reports as RESULT_ERROR.
     */
    public boolean startConnect(String id, String pass, String key, String baseurl){
        OutLog.LOG_D(TAG, "----- Lib_Album startConnect() -----");

        boolean ret = false;

        // サーバーエラー初期化(暗号化の失敗もRESULT_ERRORとして返せるよう先に行う)
        serverError = new String[2];
        serverError[0] = "通信エラー";
        serverError[1] = "エラー詳細を取得できませんでした。";

        // アルバム一覧取得
        try {
            // P1 carries the id and a timestamp from mUtil.getDate, and P2 carries the password
            // alone; each is encrypted on its own.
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

            String albumURL = baseurl + "shootinglist/";
            mNewsURL = baseurl + "newslist/";
            // Base64 output can contain '+', '/' and '=', which URLEncoder escapes so they survive
            // in the form body.
            String param = "p1=" + URLEncoder.encode(enmP1, "UTF-8") + "&iv1=" + URLEncoder.encode(niv1, "UTF-8")
                    + "&p2=" + URLEncoder.encode(enmP2, "UTF-8") + "&iv2=" + URLEncoder.encode(niv2, "UTF-8");

            // パラメータ追加
            if( mLM != 0 ) param += "&lm=" + String.valueOf(mLM);
            // As with lm, of is sent only when nonzero, and so and or only when non-null. For
            // example setAlbumParam(20, 0, null, null) ends the body with just "&lm=20".
            if( mOF != 0 ) param += "&of=" + String.valueOf(mOF);
            if( mSO != null ) param += "&so=" + mSO;
            if( mOR != null ) param += "&or=" + mOR;

            OutLog.LOG_D(TAG,"Lib_Album::アクセスURL = " + albumURL);
            OutLog.LOG_D(TAG,"Lib_Album::param = " + param);

            // ニュースを取得する
            String fromPostNews = null;

            // The news post goes first with the same body. Its failure is only printed and leaves
            // fromPostNews null, and the album request still runs.
            try {
                fromPostNews = mHttpCnt.doPost(mNewsURL, param);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String fromPostAlbum = null;

            try {
                fromPostAlbum = mHttpCnt.doPost(albumURL, param);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An album post that returns nothing is marked "NG", which mAlbumHandler reports as
            // RESULT_FAILED rather than RESULT_ERROR.
            if( fromPostAlbum == null ) {
                serverError[0] = "NG";
                ret = false;
            }else {
                // エラーチェック
                if(checkServerError(fromPostAlbum)){
                    if( fromPostAlbum != null ){
                        // アルバムパース実行
                        mAlbumList = parseAlbumXml(fromPostAlbum);
                        // A null fromPostNews makes the StringReader in parseNewsXml throw, which
                        // that method catches. mNewsList then becomes an empty list and the call
                        // still counts as a success.
                        mNewsList = parseNewsXml(fromPostNews);
                        ret = true;
                    }
                }else{
                    // An Error reply has already copied its Code and Message into serverError, so
                    // the handler's result depends on that Code.
                    ret = false;
                }
            }

            OutLog.LOG_D(TAG,"fromPostAlbum\t= " + fromPostAlbum);
            OutLog.LOG_D(TAG,"fromPostNews\t= " + fromPostNews);

        } catch (Exception e) {
            // 失敗時はfalseを返す
            ret = false;
        }
        return ret;
    }

    /**
     * url is the base URL that run() passes to startConnect, which appends the shootinglist and
     * newslist paths to it on every request.
     */
    public void setPostParam(String id, String pass, String key, String url){
        // run() reads these four fields. Only a null id or password is later filled from
        // preferences; key and url are used as given.
        mUID  = id;
        mPASS = pass;
        mKEY  = key;
        mURL  = url;
    }

    /**
     * Stored for the next startConnect. Pass 0 or null for any value the server should not
     * receive.
     */
    public void setAlbumParam(int lm, int of, String so, String or){
        mLM = lm;
        mOF = of;
        mSO = so;
        mOR = or;
    }

    public void setPhotoParam(String sid){
        mSID = sid;
    }

    /**
     * Reads the saved "userid" entry and replaces mUID with it, so a later run() sends it; an
     * absent entry yields an empty string.
     */
    public String getID(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mUID = sp.getString("userid", "");
        return mUID;
    }

    /**
     * Works like getID, for the "password" entry and mPASS.
     */
    public String getPASS(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPASS = sp.getString("password", "");
        return mPASS;
    }

    public AlbumAdapter getAlbumAdapter(){
        return mAlbumAdapter;
    }

    public PhotoAdapter getPhotoAdapter(){
        return mPhotoAdapter;
    }

    public ArrayList<AlbumItem> getAlbumList(){
        return mAlbumList;
    }

    public ArrayList<NewsItem> getNewsList(){
        return mNewsList;
    }

    /**
     * Each call runs run() on a new thread, and the result comes back through mAlbumHandler.
     */
    public void startRequest(){
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        // Copies the fields once, so a whole request uses one set of values. A null id or password
        // is taken from the saved "userid" and "password" entries, the same keys getID and getPASS
        // read.
        String id = mUID;
        String pass = mPASS;
        String key = mKEY;
        String url = mURL;
        if(id==null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            id = sp.getString("userid", "");
        }
        if(pass==null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            pass = sp.getString("password", "");
        }
        OutLog.LOG_D(TAG, "Lib_Album::id		== " + id);

        // mRetAlbum is written before the message is sent, so handleMessage sees this run's
        // result.
        mRetAlbum = startConnect(id, pass, key, url);
        // Hands the result to the thread that created mAlbumHandler.
        mAlbumHandler.sendEmptyMessage(0);
    }


    /**
     * Passes the result to TopActivity: OK, FAILED when no reply came or the server answered NG,
     * else ERROR.
     */
    private Handler mAlbumHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            OutLog.LOG_D(TAG, ":		アルバム取得成功 ");
            // serverError[0] is "NG" either when the album post returned nothing or when an Error
            // reply carried Code NG. An exception in startConnect or a parse failure in
            // checkServerError keeps the default text and gives RESULT_ERROR.
            if(mRetAlbum){
                ((TopActivity)mContext).albumResult(RESULT_OK);
            }else if(serverError[0].equals("NG")){
                ((TopActivity)mContext).albumResult(RESULT_FAILED);
            }else{
                ((TopActivity)mContext).albumResult(RESULT_ERROR);
            }
        }
    };

    /**
     * Walks the reply once with a pull parser: an Item start tag opens a new AlbumItem, known
     * child tags fill it, and the Item end tag appends it. Tags seen before the first Item are
     * ignored because item is still null. Any exception, such as Integer.valueOf on non-numeric Id
     * text, stops the walk and returns the items completed so far.
     */
    public ArrayList<AlbumItem> parseAlbumXml(String val)  {
        AlbumItem item = null;
        ArrayList<AlbumItem> lstAlbum = new ArrayList<AlbumItem>();

        OutLog.LOG_D(TAG,":parseAlbumXml>>>>START");
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();

            xmlPullParser.setInput(new StringReader(val));

            int eventType = xmlPullParser.next();

            while(eventType != XmlPullParser.END_DOCUMENT) {

                if(eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName(); //タグ名を取得

                    if(tag.equals("Item")){
                        // 新規アイテム作成
                        item = new AlbumItem();
                    }else if(item != null ){
                        if(tag.equals("Id")){
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so the loop's next() moves past it.
                            int id = Integer.valueOf(xmlPullParser.nextText());
                            item.setId(id);
                            OutLog.LOG_D(TAG, "id =" + String.valueOf(id));
                        }else if(tag.equals("Kbn")){
                            int kbn = Integer.valueOf(xmlPullParser.nextText());
                            item.setKbn(kbn);
                            OutLog.LOG_D(TAG, "kbn =" + String.valueOf(kbn));
                        }else if(tag.equals("Date")){
                            String date = xmlPullParser.nextText();
                            item.setDateStr(date);
                            OutLog.LOG_D(TAG, "Date =" + date);
                            // Date keeps both the raw string and the value from Utility.toDate.
                            item.setDate(Utility.toDate(date));
                        }else if(tag.equals("Thumb")){
                            String thumb = xmlPullParser.nextText();
                            item.setThumbUrl(thumb);
                            OutLog.LOG_D(TAG, "thumb =" + thumb);
                        }else if(tag.equals("Image")){
                            String image = xmlPullParser.nextText();
                            item.setImage(image);
                            OutLog.LOG_D(TAG, "image =" + image);
                        }else if(tag.equals("BoughtNum")){
                            int boughtNum = Integer.valueOf(xmlPullParser.nextText());
                            item.setBoughtNum(boughtNum);
                            OutLog.LOG_D(TAG, "boughtNum =" + String.valueOf(boughtNum));
                        }else if(tag.equals("KbnName")){
                            String kbnName = xmlPullParser.nextText();
                            item.setKbnName(kbnName);
                            OutLog.LOG_D(TAG, "KbnName =" + kbnName);
                        }else if(tag.equals("ShopId")){
                            int shopId = Integer.valueOf(xmlPullParser.nextText());
                            item.setShopId(shopId);
                            OutLog.LOG_D(TAG, "ShopId =" + String.valueOf(shopId));
                        }else if(tag.equals("ShopName")){
                            String shopName = xmlPullParser.nextText();
                            item.setShopName(shopName);
                            OutLog.LOG_D(TAG, "ShopName =" + shopName);
                        }
                    }
                }else if(eventType == XmlPullParser.END_TAG) {

                    String tag = xmlPullParser.getName();

                    //編集中のxmlが<item>タグならArrayListに追加する
                    if(tag.equals("Item")){
                        // An item is committed only at its Item end tag, so an Item cut off by a
                        // parse error is not added.
                        lstAlbum.add(item);
                    }
                }

                //次の要素へ移動
                eventType = xmlPullParser.next();

            }
            OutLog.LOG_D(TAG,"OK parseAlbumXml");
        } catch (Exception e) {
            OutLog.LOG_D(TAG,"ERROR parseAlbumXml");
        }
        return lstAlbum;
    }

    /**
     * Follows the same walk as parseAlbumXml for news items, filling Title, Text, Date, Url and
     * SendTo. A parse or number error returns the items completed before it, and null input gives
     * an empty list.
     */
    public ArrayList<NewsItem> parseNewsXml(String val)  {
        NewsItem item = null;
        ArrayList<NewsItem> lstNews = new ArrayList<NewsItem>();

        OutLog.LOG_D(TAG,":parseNewsXml>>>>START");
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();

            xmlPullParser.setInput(new StringReader(val));

            int eventType = xmlPullParser.next();

            while(eventType != XmlPullParser.END_DOCUMENT) {

                if(eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName(); //タグ名を取得

                    if(tag.equals("Item")){
                        // ニュースアイテム作製
                        item = new NewsItem();
                    }else{
                        if (item != null) {
                            if (tag.equals("Title")) {
                                String title = xmlPullParser.nextText();
                                item.setTitle(title);
                                OutLog.LOG_D(TAG, "Title =" + title);
                            } else if (tag.equals("Text")) {
                                String text = xmlPullParser.nextText();
                                item.setText(text);
                                OutLog.LOG_D(TAG, "Text =" + text);
                            } else if (tag.equals("Date")) {
                                String date = xmlPullParser.nextText();
                                item.setDateStr(date);
                                OutLog.LOG_D(TAG, "Date =" + date);
                                item.setDate(Utility.toDate(date));
                            } else if (tag.equals("Url")) {
                                String url = xmlPullParser.nextText();
                                item.setUrl(url);
                                OutLog.LOG_D(TAG, "Url =" + url);
                            } else if (tag.equals("SendTo")) {
                                // A non-numeric SendTo throws and ends the walk, keeping the items
                                // closed so far.
                                int sendTo = Integer.valueOf(xmlPullParser.nextText());
                                item.setSendTo(sendTo);
                                OutLog.LOG_D(TAG, "SendTo =" + String.valueOf(sendTo));
                            }
                        }
                    }
                }else if(eventType == XmlPullParser.END_TAG) {

                    String tag = xmlPullParser.getName();

                    //編集中のxmlが<item>タグならArrayListに追加する
                    if(tag.equals("Item")){
                        lstNews.add(item);
                    }
                }

                //次の要素へ移動
                eventType = xmlPullParser.next();

            }
            OutLog.LOG_D(TAG,"OK parseNewsXml");
        } catch (Exception e) {
            OutLog.LOG_D(TAG,"ERROR parseNewsXml");
        }
        return lstNews;
    }


    /**
     * Returns true when the reply's first element is not Error, so the reply can go on to be
     * parsed. For an Error root it copies Code into serverError[0] and Message into
     * serverError[1], then returns false at the end of the document. For example
     * <Error><Code>NG</Code><Message>x</Message></Error> leaves {"NG","x"} and returns false,
     * which the handler turns into RESULT_FAILED. A parse exception also returns false.
     */
    boolean checkServerError(String val){
        //エラータグが存在するかチェック
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(val));

            // エラーコードチェック
            p.next();
            // getName gives a tag name only when next() stopped on a start tag; the check treats
            // that tag as the root element.
            String tag = p.getName();

            if( tag.equals("Error") ){
                int eventType;
                OutLog.LOG_D(TAG, "エラーでした");

                // The loop ends only through the END_DOCUMENT return or an exception; every other
                // event just advances.
                while ( true ){
                    eventType = p.next();
                    if( eventType == XmlPullParser.END_DOCUMENT ){
                        return false;
                    }else if(eventType == XmlPullParser.START_TAG){
                        tag = p.getName();
                        if( tag.equals("Code")){
                            // nextText leaves the closing tag as the current event, so the loop's
                            // next() reaches a Message that follows at once.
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
