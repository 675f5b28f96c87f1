/*
 * Checks, before a save, that write access to external storage is held, and asks for it when it is
 * not.
 */
package jp.co.minefen.happilyPhotoViewer.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * ファイル保存の前処理
 */
public class FileUtils {

	/**
	 * ストレージ書き込み権限があればtrue。無ければ権限を要求してfalseを返す
	 * (結果はActivity.onRequestPermissionsResultへrequestCodeで返る)
	 */
	public static boolean checkBeforeSave(Activity activity, int requestCode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// The caller gets false and should save only after onRequestPermissionsResult arrives with
		// this requestCode.
		activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		return false;
	}
}
