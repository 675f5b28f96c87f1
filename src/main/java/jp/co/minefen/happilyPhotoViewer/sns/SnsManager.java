/*
 * Keeps a logged-in flag for each SNS in the app's default shared preferences, one boolean key per
 * SnsType, found by using the enum's index into a fixed key list. saveLoginPref writes the flag
 * and isLoginPref reads it back, giving false when it was never written.
 */
package jp.co.minefen.happilyPhotoViewer.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/** SNSマネージャ
 */
public class SnsManager {
	
	/** SNSの種別
	 */
	public enum SnsType {
		FACEBOOK(0),
		TWITTER(1),
		SNStypeMax(2);
		
		/**
		 * Position in SnsTypeString, so FACEBOOK (0) selects the first key and TWITTER (1) the
		 * second; the enum order and the list order must stay in step.
		 */
		private final int iIndex;		
		
		private SnsType(int idx) {
			iIndex = idx;
		}
		
		public int index() {
			return iIndex;
		}
		
	}
	
	
	private static final List<String> SnsTypeString = Arrays.asList("isShareFacebook", "isShareTwitter");

	
	/** ログイン状態を保存
	 * @param context コンテキスト
	 * @param snsType SNSの種別
	 * @param bLogin ログイン状態
	 */
	public static void saveLoginPref(Context context, SnsType snsType, boolean bLogin) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously, so an isLoginPref call right after this sees the new
		// value.
		sp.edit().putBoolean(SnsTypeString.get(snsType.index()), bLogin).commit();
	}
	
	
	/** ログインしているか？
	 * @param context コンテキスト
	 * @param snsType SNSの種別
	 * @return ログインしている場合はtrue
	 */
	public static boolean isLoginPref(Context context, SnsType snsType) {
		boolean bOk = false;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp != null) {
			// False is the default when no flag has been saved for this type.
			bOk = sp.getBoolean(SnsTypeString.get(snsType.index()), false);
		}
		
		return bOk;
	}
	
	
}
