/*
 * Fetches one album's photo list on a worker thread and reports to the GalleryActivity passed in.
 * Set credentials with setPostParam and the album, limit and offset with setPhotoParam, then call
 * startRequest. run posts the encrypted form, rejects an Error reply, parses Item elements into
 * mPhotoList, and signals a Handler that calls photoResult on the constructing thread. mRetPhoto
 * and serverError are written on the worker before the message is sent, and the Handler reads
 * them.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Cipher;

import net.iharder.Base64;

import org.xmlpull.v1.XmlPullParser;

/**
 * アルバム(sid)の写真一覧を取得する。Lib_Albumと同じ暗号化パラメータをimagelist/へ送り、
 * 結果をGalleryActivity.photoResultへ返す(Lib_Authと同じく、応答なしとNGはRESULT_FAILED)
 */
public class Lib_Photo implements Runnable {

	static final int RESULT_OK		= 1;
	static final int RESULT_FAILED	= 2;
	static final int RESULT_ERROR	= 3;

	private final String	TAG		= "Lib_Photo";

	private String mUID = null;
	private String mPASS = null;
	private String mURL = null;
	private String mKEY = null;
	/**
	 * A value of 0 leaves lm or of out of the request.
	 */
	private int mLM = 0;
	private int mOF = 0;
	private String mSID = null;

	Context mContext;
	Lib_HttpConnect mHttpCnt;
	Lib_Util mUtil;
	ArrayList<PhotoItem> mPhotoList;
	boolean mRetPhoto;
	String[] serverError;

	public Lib_Photo(Context context){
		mContext	= context;
		mHttpCnt	= new Lib_HttpConnect(context);
		mUtil		= new Lib_Util(context);
		mRetPhoto	= false;
	}

	/**
	 * Uses its arguments plus mSID, mLM and mOF, and returns true only for a reply that is not an
	 * Error document and that parses. Any exception, such as a non-numeric Id, returns false with
	 * serverError[0] at its default, which the Handler reports as ERROR.
	 */
	public boolean startConnect(String id, String pass, String key, String url){
		serverError = new String[2];
		serverError[0] = "通信エラー";
		serverError[1] = "エラー詳細を取得できませんでした。";
		try {
			String P1 = "sFid=" + id + "&sTime=" + mUtil.getDate();
			// Two ciphers are built so each value gets its own IV from init, sent as iv1 and iv2.
			Cipher c = Lib_Util.getCBCCipher(key.getBytes());
			String enmP1 = Base64.encodeBytes(c.doFinal(P1.getBytes()));
			String niv1 = Base64.encodeBytes(c.getIV());
			c = Lib_Util.getCBCCipher(key.getBytes());
			String enmP2 = Base64.encodeBytes(c.doFinal(pass.getBytes()));
			String niv2 = Base64.encodeBytes(c.getIV());

			// Base64 output can hold '+', '/' and '=', hence the URL encoding; setPhotoParam(30,
			// 60, "5") makes the form end "&sid=5&lm=30&of=60".
			String param = "p1=" + URLEncoder.encode(enmP1, "UTF-8") + "&iv1=" + URLEncoder.encode(niv1, "UTF-8")
					+ "&p2=" + URLEncoder.encode(enmP2, "UTF-8") + "&iv2=" + URLEncoder.encode(niv2, "UTF-8") + "&sid=" + mSID;
			if( mLM != 0 ) param += "&lm=" + String.valueOf(mLM);
			if( mOF != 0 ) param += "&of=" + String.valueOf(mOF);

			String fromPost = mHttpCnt.doPost(url, param);
			OutLog.LOG_D(TAG, "fromPost	= " + fromPost);
			if( fromPost == null ){
				// No reply is marked "NG", so the Handler reports FAILED, the same as for a server
				// Code of "NG".
				serverError[0] = "NG";
				return false;
			}
			if( !checkServerError(fromPost) ){
				return false;
			}
			mPhotoList = parsePhotoXml(fromPost);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void setPostParam(String uid, String pass, String key, String url){
		mUID	= uid;
		mPASS	= pass;
		mKEY	= key;
		mURL	= url;
	}

	public void setPhotoParam(int lm, int of, String sid){
		mLM		= lm;
		mOF		= of;
		mSID	= sid;
	}

	public ArrayList<PhotoItem> getPhotoList(){
		return mPhotoList;
	}

	public void startRequest(){
		new Thread(this).start();
	}

	@Override
	public void run() {
		mRetPhoto = startConnect(mUID, mPASS, mKEY, mURL);
		mPhotoHandler.sendEmptyMessage(0);
	}

	/**
	 * Bound to the Looper of the thread that constructs this object, so photoResult runs on that
	 * thread; the cast requires mContext to be a GalleryActivity.
	 */
	private Handler mPhotoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			GalleryActivity activity = (GalleryActivity) mContext;
			if(mRetPhoto){
				activity.photoResult(RESULT_OK);
			}else if(serverError[0].equals("NG")){
				activity.photoResult(RESULT_FAILED);
			}else{
				activity.photoResult(RESULT_ERROR);
			}
		}
	};

	/** Item(Id, ImageId, Thumb, Image)ごとにPhotoItemを作る */
	ArrayList<PhotoItem> parsePhotoXml(String xml) throws Exception {
		ArrayList<PhotoItem> list = new ArrayList<PhotoItem>();
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(xml));
		PhotoItem item = null;
		for (int type = p.next(); type != XmlPullParser.END_DOCUMENT; type = p.next()) {
			if (type == XmlPullParser.START_TAG) {
				String tag = p.getName();
				if (tag.equals("Item")) {
					item = new PhotoItem();
				} else if (item != null && tag.equals("Id")) {
					item.setId(Integer.valueOf(p.nextText()));
				} else if (item != null && tag.equals("ImageId")) {
					item.setImageId(p.nextText());
				} else if (item != null && tag.equals("Thumb")) {
					item.setThumbUrl(p.nextText());
				} else if (item != null && tag.equals("Image")) {
					item.setPhotoUrlStr(p.nextText());
				}
			} else if (type == XmlPullParser.END_TAG && p.getName().equals("Item")) {
				// The current item is added even if some child tags were absent, leaving those
				// fields null or 0.
				list.add(item);
			}
		}
		return list;
	}

	/** 最初の要素がErrorならCode/MessageをserverErrorへ入れてfalse */
	boolean checkServerError(String xml) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(xml));
		p.next();
		// Only the first parsing event is checked, so an error reply must have Error as its root
		// element.
		if (!p.getName().equals("Error")) {
			return true;
		}
		for (int type = p.next(); type != XmlPullParser.END_DOCUMENT; type = p.next()) {
			if (type == XmlPullParser.START_TAG && p.getName().equals("Code")) {
				serverError[0] = p.nextText();
			} else if (type == XmlPullParser.START_TAG && p.getName().equals("Message")) {
				serverError[1] = p.nextText();
			}
		}
		return false;
	}
}
