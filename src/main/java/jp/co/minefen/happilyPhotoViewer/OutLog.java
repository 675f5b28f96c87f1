/*
 * Thin static wrappers that forward debug and error messages to android.util.Log.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.util.Log;

/**
 * ログ出力
 */
public class OutLog {

	public static void LOG_D(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LOG_E(String tag, String msg) {
		Log.e(tag, msg);
	}
}
