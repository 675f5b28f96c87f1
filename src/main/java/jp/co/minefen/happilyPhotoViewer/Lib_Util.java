/*
 * Small helpers for building requests: a timestamp string for the sTime field and an AES/CBC
 * encrypting cipher.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 通信用のユーティリティ
 */
public class Lib_Util {

	Context mContext;

	public Lib_Util(Context context) {
		mContext = context;
	}

	/** 送信時刻(sTime) yyyyMMddHHmmss */
	public String getDate() {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; the time
		// is in the device's default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN).format(new Date());
	}

	/**
	 * AES/CBC/PKCS5Paddingの暗号化Cipher。鍵は先頭16バイト(足りない分は0で埋める)、
	 * IVは毎回新しく作られgetIV()で取り出して送る
	 */
	public static Cipher getCBCCipher(byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
		return cipher;
	}
}
