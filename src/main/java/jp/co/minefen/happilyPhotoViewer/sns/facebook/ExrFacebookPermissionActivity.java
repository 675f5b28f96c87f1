/*
 * Asks the SDK for any missing publish permission, then any missing read permission, one login
 * screen at a time, and returns RESULT_OK only if the token then holds every permission. isPublish
 * and isRead record which request is in flight so onActivityResult knows whether to chain the read
 * request or finish. Without an open session it finishes at once as canceled, and back is blocked
 * while it runs.
 */
package jp.co.minefen.happilyPhotoViewer.sns.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Facebook権限取得アクティビティ
 * 
 * Facebookのパブリッシュ権限とリード権限を取得する
 */
public class ExrFacebookPermissionActivity extends Activity {

	/** パブリッシュパーミッションを取得中か */
	private boolean isPublish = false;
	/** リードパーミッションを取得中か */
	private boolean isRead = false;
	
	/** Facebookコネクタ */
	private ExrFacebook mExFacebook = null;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mExFacebook = new ExrFacebook();
		mExFacebook.initialize(this, "");
		
		if (mExFacebook.isSessionOpened()) {
			// 権限なしであれば権限を取得させる
			if (!mExFacebook.hasAllPublishPermission()) {
				isPublish = true;
				mExFacebook.startPublishPermissions(this);
			} else if (!mExFacebook.hasAllReadPermission()) {
				isRead = true;
				mExFacebook.startReadPermissions(this);
			} else {
				// すべての権限を取得しているなら進む
				finishPermission(mExFacebook.hasAllPermissions());
			}
		} else {
			finishPermission(false);
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    }
    
    /**
     * 外部Activity終了時の通知イベント
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    	
		// 親クラスの挙動の実行

		super.onActivityResult(requestCode, resultCode, data);

		// Runs first so the SDK updates the current token before the permission checks below.
		mExFacebook.onActivityResult(this, requestCode, resultCode, data);

		// The outcome depends on the token, not on resultCode: in both branches a finished publish
		// request is followed by the read request when read permission is still missing, and every
		// other case finishes with hasAllPermissions.
		if (resultCode == RESULT_OK) {

			if (isPublish && !mExFacebook.hasAllReadPermission()) {
				isPublish = false;
				isRead = true;
				mExFacebook.startReadPermissions(this);
			} else if (isRead) {
				isRead = false;
				finishPermission(mExFacebook.hasAllPermissions());
			} else {
				finishPermission(mExFacebook.hasAllPermissions());
			}
		} else {
			if (isPublish && !mExFacebook.hasAllReadPermission()){
				isPublish = false;
				isRead = true;
				mExFacebook.startReadPermissions(this);
			} else {
				finishPermission(mExFacebook.hasAllPermissions());
			}
		}
	}
    
	
	@Override
	protected void onStart() {
		super.onStart();
		mExFacebook.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mExFacebook.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mExFacebook.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed() {
		// 権限取得プロセス中に抜け出すことはできない
	}
	
	
	/** 権限取得終了
	 * @param success 権限取得に成功し終了する場合にtrue
	 */
	private void finishPermission(boolean success) {
		if (success) {
			setResult(Activity.RESULT_OK, null);
		} else {
			setResult(Activity.RESULT_CANCELED, null);
		}
		finish();
	}

}
