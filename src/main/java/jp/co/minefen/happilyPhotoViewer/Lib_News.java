/*
 * Fetches news items for a user from a server. setPostParam and setNewsParam store the request
 * values, startRequest runs run() on a new thread, and run() calls startConnect, which encrypts
 * the id-and-time string and the password with separate CBC ciphers. The ciphertexts and IVs are
 * Base64- and URL-encoded and posted with the optional lm, of, so and or fields through
 * Lib_HttpConnect.doPost. serverError and mRetNews are shared state filled during the request and
 * read by mNewsHandler to pick the result code.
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
 * Posts encrypted credentials and treats a reply whose root is Error as failure. Otherwise it
 * parses the Item elements into mNewsList. run() is for a worker thread, and its result reaches
 * NewsListActivity through mNewsHandler.
 */
public class Lib_News implements Runnable {
	
	/**
	 * RESULT_FAILED is chosen when serverError[0] is "NG", which startConnect sets when doPost
	 * returns null; RESULT_ERROR covers everything else that is not a success, including Error
	 * replies and exceptions.
	 */
	static final int RESULT_OK		= 1;
	static final int RESULT_FAILED	= 2;
	static final int RESULT_ERROR	= 3;
	
	private final String	TAG		= "Lib_News";
	
	private String mUID = null;
	private String mPASS = null;
	private String mURL = null;
	private String mKEY = null;
	
	private int mMODE = 0;
	/**
	 * A zero lm or of and a null so or or mean that field is left out of the request.
	 */
	private int mLM = 0;
	private int mOF = 0;
	private String mSO = null;
	private String mOR = null;
	
	private String mSID = null;
	private String mTG = null;
		
	// create
	Context mContext;
	Lib_HttpConnect  mHttpCnt;
	Lib_Util mUtil;
	ArrayList<NewsItem> mNewsList;
	NewsAdapter mNewsAdapter;
	boolean mRetNews;
	
	String[] serverError;
	boolean checkAuth;
	
	String mXML;
	String memberId;
	
	//*-- constructer --*//
	public Lib_News(Context context){
		mContext		= context;
		mHttpCnt		= new Lib_HttpConnect(mContext);
		mUtil			= new Lib_Util(mContext);
		mRetNews		= false;
	}
	
	//*-- publig method --*//
	public boolean startConnect(String id, String pass, String key, String baseurl){
		// Returns true only when a reply arrives and its root element is not Error, in which case
		// mNewsList holds the parsed items.
		boolean ret;
		OutLog.LOG_D(TAG, "----- Lib_News startConnect() -----");
		// server error message  [0] error name    [1] message detail
		// 暗号化の失敗もRESULT_ERRORとして返せるよう先に初期化する
		serverError = new String[2];
		serverError[0] = "通信エラー";
		serverError[1] = "エラー詳細を取得できませんでした。";
		try {
			ret = false;
			String P1 = "sFid="+id;
			String P2 = pass;
			// The current value from mUtil.getDate is appended, giving "sFid=<id>&sTime=<date>".
			P1 = P1 + "&sTime=" + mUtil.getDate();
			
			OutLog.LOG_D(TAG, "String P1	= "+P1);
			
			Cipher cipher 	= Lib_Util.getCBCCipher(key.getBytes());
			byte[] enP1		= cipher.doFinal(P1.getBytes());
			// CBC decryption needs the IV, so it is read after doFinal and sent next to the
			// ciphertext as iv1.
			byte[] iv1		= cipher.getIV();
			String enP1Str	= Base64.encodeBytes(enP1);
			String iv1Str	= Base64.encodeBytes(iv1);
			
			OutLog.LOG_D(TAG, "encrypt P1	= "+enP1Str);
			OutLog.LOG_D(TAG, "encrypt IV1	= "+iv1Str);

			// 新しくCipherを
			cipher			= Lib_Util.getCBCCipher(key.getBytes());
			byte[] enP2		= cipher.doFinal(P2.getBytes());
			byte[] iv2		= cipher.getIV();
			String enP2Str	= Base64.encodeBytes(enP2);
			String iv2Str	= Base64.encodeBytes(iv2);
					
			OutLog.LOG_D(TAG, "encrypt P2		= "+enP2Str);
			OutLog.LOG_D(TAG, "encrypt IV2			= "+iv2Str);
			String fromPost = null;
			mURL = baseurl;
			
			// 送信文字列の準備
			String params = "p1="+URLEncoder.encode(enP1Str, "UTF-8")+"&iv1="+URLEncoder.encode(iv1Str, "UTF-8")
					+"&p2="+URLEncoder.encode(enP2Str, "UTF-8")+"&iv2="+URLEncoder.encode(iv2Str, "UTF-8");
			
			// The numeric fields are appended as decimals, while mSO and mOR are appended without
			// URL encoding, so they must already be form-safe.
			if(mLM != 0){
				params = params + "&lm=" + String.valueOf(mLM);
			}
			if(mOF != 0){
				params = params + "&of=" + String.valueOf(mOF);
			}
			if(mSO != null){
				params = params + "&so=" + mSO;
			}
			if(mOR != null){
				params = params + "&or=" + mOR;
			}
			OutLog.LOG_D(TAG, "Lib_News::アクセスURL = "+mURL);
			OutLog.LOG_D(TAG, "Lib_News::param = "+params);
			fromPost = mHttpCnt.doPost(mURL, params);
			
			// チェック1 　failed(データありNG)とerror(通信エラー)と成功
			if(fromPost == null){
				// エラー内容 
				serverError[0] = "NG";
				ret = false;
			}else{
				// チェック2　エラーページのチェック
				boolean errorResult = checkServerError(fromPost);
				// After an Error reply, checkServerError has copied the reply's Code and Message
				// into serverError.
				if(errorResult == false){
					ret = false;
				}else{
					if(fromPost != null){
						mNewsList = parseNewsXml(fromPost);
					}
					ret = true;
				}
			}
			OutLog.LOG_D(TAG, "fromPost	= "+fromPost);
			
		} catch (Exception e) {
			// An exception, such as a null key or a cipher failure, gives false with serverError
			// still at its defaults, which the handler reports as RESULT_ERROR.
			ret = false;
		}	
		return ret;
	}
		
	//*-- 情報セット --*//
	public void setPostParam(String uid, String pass, String key, String url){
		mUID		= uid;
		mPASS 		= pass;
		mKEY 		= key;
		mURL 		= url;
	}
	public void setNewsParam(int lm, int of, String so, String or){
		mLM			= lm;
		mOF			= of;
		mSO			= so;
		mOR			= or;
	}
	public void setTgParam(String tg){
		mTG = tg;
	}
	
	//*-- 情報ゲット --*//
	public String getID(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Reads "userid" from the default preferences, or "" when unset, and stores it in mUID, so
		// a later run sends it.
		mUID = pref.getString("userid", "");
		return mUID;
	}
	public String getPASS(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPASS = pref.getString("password", "");
		return mPASS;
	}
	public NewsAdapter getNewsAdapter(){
		return mNewsAdapter;
	}
	public ArrayList<NewsItem> getNewsList(){
		return mNewsList;
	}
	
	//*-- working --*//
	private Handler mNewsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			OutLog.LOG_D(TAG, ":		アルバム取得成功 ");
			// 認証成功
			NewsListActivity activity = (NewsListActivity) mContext;
			if(mRetNews){
				//okをActivityに通知する
				activity.newsResult(RESULT_OK);
			}else if(serverError[0].equals("NG")){
				// 応答なし、またはNG
				activity.newsResult(RESULT_FAILED);
			}else{
				activity.newsResult(RESULT_ERROR);
			}
		}
	};
	// 通信用メソット別スレッド
	public void startRequest(){
		// Each call starts a new thread, and every thread writes the same fields.
		Thread thread = new Thread(this);
		thread.start();
	}
	@Override
	public void run() {
		
		// パラメーター
		String id = mUID;
		// run uses whatever setPostParam or getID and getPASS left in the fields; a null key makes
		// startConnect return false.
		String pass = mPASS;
		String key = mKEY;
		String url = mURL;
		
		OutLog.LOG_D(TAG, "Lib_News::id		== "+id);
		
		// mRetNews is written here on the worker and read by mNewsHandler after the message.
		mRetNews = startConnect(id, pass, key, url);
		
		mNewsHandler.sendEmptyMessage(0);
		
	}
	
	//news Xml Parse
	public ArrayList<NewsItem> parseNewsXml(String xml){
		// An Item start tag begins a new NewsItem, its child tags fill it, and the Item end tag
		// adds it to the list, so <Item><Title>A</Title></Item> yields one item titled A. Tags
		// before the first Item are ignored because news is still null. A parse error returns the
		// items completed so far.
		ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
		OutLog.LOG_D(TAG, ":parseNewsXml>>>>START");
		try{
			// XmlPullParserの取得
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(new StringReader(xml));
			// メニュー保持
			NewsItem news = null;
			
			while (true) {
				int eventType = xmlPullParser.next();
					
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if (eventType == XmlPullParser.START_TAG) {
					final String element = xmlPullParser.getName();
					if (element.equals("Item")) {
						news = new NewsItem();
					}else if (news != null) {
						if (element.equals("Title")) {
							String str = xmlPullParser.nextText();
							news.setTitle(str);
							OutLog.LOG_D(TAG, "Title ="+str);
						} else if (element.equals("Text")) {
							String str = xmlPullParser.nextText();
							news.setText(str);
							OutLog.LOG_D(TAG, "Text ="+str);
						} else if (element.equals("Date")) {
							String str = xmlPullParser.nextText();
							news.setDateStr(str);
							OutLog.LOG_D(TAG, "Date ="+str);
							// 日付に変換してセット
							news.setDate(Utility.toDate(str));
						} else if (element.equals("Url")) {
							String str = xmlPullParser.nextText();
							news.setUrl(str);
							OutLog.LOG_D(TAG, "Url ="+str);
						} else if (element.equals("SendTo")) {
							String str = xmlPullParser.nextText();
							// A non-numeric SendTo throws NumberFormatException, which ends the
							// parse with the items already added.
							int sendTo  = Integer.valueOf(str);
							news.setSendTo(sendTo);
							OutLog.LOG_D(TAG, "SendTo ="+String.valueOf(sendTo));
						}
					}
				}
				if(eventType == XmlPullParser.END_TAG) {
					String element = xmlPullParser.getName();
	                if (element.equals("Item")) {
	                	newsList.add(news);
	                }
	            }
			}
			OutLog.LOG_D(TAG, "OK parseNewsXml");
		}catch(Exception e){
			OutLog.LOG_D(TAG, "ERROR parseNewsXml");
		}
		
		return newsList;
	}
	// checkServerError
	boolean checkServerError(String xml){
		try{
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(new StringReader(xml));
			int type = xmlPullParser.next();
			// Only the name of the first event is checked; any root other than Error counts as
			// success. An empty or text-first reply has no name, and the resulting
			// NullPointerException is caught, so it returns false.
			String element = xmlPullParser.getName();
			// element == Response、Error どっちかが来る
			if(element.equals("Error")){
				OutLog.LOG_D(TAG, "エラーでした");
				// Errorなので;Codeが来る
				while(true){
					type = xmlPullParser.next();
					if(type == XmlPullParser.END_DOCUMENT){
						break;
					}
					if(type == XmlPullParser.START_TAG){
						element = xmlPullParser.getName();
						if(element.equals("Code")){
							// エラーNo取得
							String str = xmlPullParser.nextText();
							serverError[0] = str;
						}else if(element.equals("Message")){
							// エラー詳細を取得
							String str = xmlPullParser.nextText();
							serverError[1] = str;
						}
					}
				}
				// アクセス失敗
				return false;
			}else{
				// アクセス成功
				return true;		
			}
		}catch(Exception e){
			OutLog.LOG_D(TAG, "checkServerError::parseError "+e.toString());
		}
		return false;
	}
}
