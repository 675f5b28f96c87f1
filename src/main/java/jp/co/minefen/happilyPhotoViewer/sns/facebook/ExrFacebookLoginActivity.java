/*
 * Runs the Facebook login flow for a caller and reports the outcome as its activity result, saving
 * it as SnsManager's Facebook login flag each time it finishes. When a session is already open, or
 * no login is needed, it finishes at once as success; otherwise it opens the SDK login screen. On
 * the result it fails when no token exists, opens ExrFacebookPermissionActivity when permissions
 * are missing, or finishes as success. Any return from the permission screen, canceled or not,
 * counts as success, and back is blocked so the flow cannot be left midway.
 */
package jp.co.minefen.happilyPhotoViewer.sns.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import jp.co.minefen.happilyPhotoViewer.R;
import jp.co.minefen.happilyPhotoViewer.sns.SnsManager;

/** Facebookログインアクティビティ
 * 
 * Facebookログインを行う
 * ログインに失敗しても許容する
 */
public class ExrFacebookLoginActivity extends Activity {
	
	/**
	 * Lets onActivityResult tell a return from the permission activity apart from the SDK login
	 * screen.
	 */
	private static final int REQUEST_FACEBOOK_PERMISSION = 1;
	
	/** ハンドラ */
    private Handler mHandler = new Handler();
    
	private Bundle savedInstanceState = null;
    
	/** Facebookコネクタ */
	private ExrFacebook mExFacebook = null;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.savedInstanceState = savedInstanceState;
		mExFacebook = new ExrFacebook();
		// No album operation runs here, so the album name is left empty.
		mExFacebook.initialize(this, "");
		
		if (!mExFacebook.isSessionOpened()) {
			// Facebook未ログインならログイン要請
			boolean res = mExFacebook.execLogin(this, new ExrFacebook.OnSessionStatusListener() {
				@Override
				public void onOpened() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
						}
					});		
				}
			}, savedInstanceState);
			// execLogin returns false only when read permission is already held, which is finished
			// as success.
			if (!res) finishLogin(true);
		} else {
			finishLogin(true);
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

		// Runs first so the SDK updates the current token before it is checked below.
		mExFacebook.onActivityResult(this, requestCode, resultCode, data);
		
		// A canceled permission screen also returns here with RESULT_OK treated separately: a
		// pending permission screen is closed with endPermission and the login succeeds, while a
		// fresh login with missing permissions launches the permission screen and waits for its
		// result.
		if (resultCode == RESULT_OK) {
			if (mExFacebook.isLoginFailed()) {
				Toast.makeText(
						ExrFacebookLoginActivity.this,
						getString(R.string.toast_facebook_login_failed),
						Toast.LENGTH_LONG)
						.show();
				finishLogin(false);
				return;
			} else if (!mExFacebook.isPermissing()) {
				if (!mExFacebook.hasAllPermissions()) {
					mExFacebook.startPermissionActivity(ExrFacebookLoginActivity.this, REQUEST_FACEBOOK_PERMISSION);
					return;
				}
			} else {
				mExFacebook.endPermission();
			}
			
			// ログインに成功
			finishLogin(true);
		} else if (requestCode == REQUEST_FACEBOOK_PERMISSION) {
			mExFacebook.endPermission();
			// 権限付与画面からキャンセルでも戻ってきた場合の対応
			finishLogin(true);
		} else {
			// ログインに失敗
			mExFacebook.closeSession();
			mExFacebook.setUpSession(this, savedInstanceState);
			finishLogin(false);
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
		// Facebookログインプロセス中に抜け出すことはできない
	}
	
	
	/** ログイン終了
	 * @param success ログインに成功し終了する場合にtrue
	 */
	private void finishLogin(boolean success) {
		if (success) {
			setResult(Activity.RESULT_OK, null);
		} else {
	    	setResult(Activity.RESULT_CANCELED, null);
		}
	
		// ログイン状態を保存
		SnsManager.saveLoginPref(this, SnsManager.SnsType.FACEBOOK, success);
		
		finish();
	}

}
