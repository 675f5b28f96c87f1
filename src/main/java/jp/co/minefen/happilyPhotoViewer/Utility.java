/*
 * Application object that holds the session: the logged-in member ID and password, and the
 * selected album's position, id, date and photo list, shared by the activities through
 * getApplication. Static helpers cover the server root URL, the auto-login check, date parsing and
 * formatting, the User-Agent suffix, image download and scaling, the push setting kept in both a
 * static field and preferences, and loading stored credentials. The member fields stay empty until
 * restoreHappily copies the saved ID and password in.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * アプリケーションクラス
 * ログイン中の会員、表示中のアルバムと写真一覧を保持する
 */
public class Utility extends Application {

	/** 会員サーバ(末尾は"/")。システムプロパティ happily.url_root で指す */
	public static String URL_ROOT = System.getProperty("happily.url_root", "http://localhost/");
	/** お問い合わせフォーム */
	public static String URL_INQUIRY = URL_ROOT + "inquiry/";

	/** プッシュメッセージ受信設定 */
	public static boolean PUSH_MODE = false;

	/** 共有先(SharePhotoActivityがプリファレンスから読む) */
	public static boolean isShareFacebook = false;
	public static boolean isShareTwitter = false;

	/**
	 * An empty ID means not logged in, which loginHappily checks.
	 */
	private String mUid = "";
	private String mPass = "";
	/**
	 * Both are -1 until a position or album id is set.
	 */
	private int mPos = -1;
	private int mSid = -1;
	private String mDateString = null;
	private ArrayList<AlbumItem> mAlbumList = null;
	private ArrayList<PhotoItem> mPhotoList = null;

	/** 自動ログイン設定がありID/パスワードが保存済みか */
	public static boolean isAutoLogin(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// All three must hold: the auto-login flag on, and both the ID and the password non-empty.
		return sp.getBoolean("auto_login_pref", false)
				&& sp.getString("userid", "").length() > 0
				&& sp.getString("password", "").length() > 0;
	}

	/** サーバの日付文字列(yyyy-MM-dd HH:mm:ss)を変換、読めない時はnull */
	public static Date toDate(String str) {
		try {
			// Any parse failure, including a null input, returns null.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).parse(str);
		} catch (Exception e) {
			return null;
		}
	}

	/** 表示用の日付(yyyy/MM/dd) */
	public static String dateToDateString(Date date) {
		return (date == null) ? "" : new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(date);
	}

	/** User-Agentにアプリ名とバージョンを付ける */
	public static String makeUAString(Context context, String ua) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		// If the version lookup fails, the suffix still ends with an empty version.
		return ua + " happilyPhotoViewer/" + version;
	}

	/** 画像をダウンロードする、失敗時はnull */
	public static Bitmap downloadImage(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// Ten-second connect and read limits; a timeout, an HTTP error or an undecodable body
			// yields null.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			InputStream in = con.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			OutLog.LOG_E("Utility", "downloadImage " + e);
			return null;
		}
	}

	/** 倍率scaleで縮小したBitmap */
	public static Bitmap halfSizeBitmap(Context context, Bitmap bmp, float scale) {
		if (bmp == null) {
			return null;
		}
		// Each side is rounded down and kept at least 1, which createScaledBitmap needs; width 3
		// at scale 0.2 gives 0.6, so 1.
		int w = Math.max(1, (int) (bmp.getWidth() * scale));
		int h = Math.max(1, (int) (bmp.getHeight() * scale));
		return Bitmap.createScaledBitmap(bmp, w, h, true);
	}

	public static boolean getPushMode(Context context) {
		// Refreshes the static copy from preferences on each call.
		PUSH_MODE = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_message_pref", false);
		return PUSH_MODE;
	}

	public static void setPushMode(Context context, boolean mode) {
		PUSH_MODE = mode;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push_message_pref", mode).commit();
	}

	/** 保存済みのID/パスワードを読み直す(認証成功時にLib_Authが保存する) */
	public static void restoreHappily(Activity activity) {
		// Requires the activity's Application to be a Utility, or the cast throws.
		Utility m = (Utility) activity.getApplication();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		m.mUid = sp.getString("userid", "");
		m.mPass = sp.getString("password", "");
	}

	/** 未ログインならログイン画面へ戻す */
	public static void loginHappily(Activity activity) {
		// finish only ends the activity later; code after this call in the caller still runs.
		if (((Utility) activity.getApplication()).getUid().length() == 0) {
			activity.startActivity(new Intent(activity, LoginActivity.class));
			activity.finish();
		}
	}

	/** 保存したファイルをギャラリーに登録する */
	public void setGallery(Activity activity, File file) {
		// Registers the file with the media scanner as a JPEG, with no completion callback.
		MediaScannerConnection.scanFile(activity, new String[] { file.getAbsolutePath() },
				new String[] { "image/jpeg" }, null);
	}

	public String getUid() {
		return mUid;
	}

	public String getPass() {
		return mPass;
	}

	public int getPos() {
		return mPos;
	}

	public void setPos(int pos) {
		mPos = pos;
	}

	public int getSid() {
		return mSid;
	}

	public void setSid(int sid) {
		mSid = sid;
	}

	public String getDateString() {
		return mDateString;
	}

	public void setDateString(String date) {
		mDateString = date;
	}

	public void setAlbumList(ArrayList<AlbumItem> list) {
		mAlbumList = list;
	}

	public ArrayList<PhotoItem> getPhotoList() {
		return mPhotoList;
	}

	public void setPhotoList(ArrayList<PhotoItem> list) {
		mPhotoList = list;
	}
}
