/*
 * Runs the app's settings screen built from R.xml.preferences, where a tap on the Facebook or
 * Twitter entry opens that service's login activity or logs out, depending on the current login
 * state. Each entry's summary shows a "done : name" text or a "not set" text. After a successful
 * login, onActivityResult starts an asynchronous name fetch whose callback saves the name and
 * posts a summary refresh to the main thread through mHandler. While the screen is in the
 * foreground, a shared-preference listener reacts to the push checkbox by registering or
 * unregistering with GCM. The auto-login checkbox value is written to the default shared
 * preferences from onCreate and again from onDestroy.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.google.android.gcm.GCMRegistrar;

import javax.security.auth.callback.Callback;

import jp.co.minefen.happilyPhotoViewer.sns.facebook.ExrFacebook;
import jp.co.minefen.happilyPhotoViewer.sns.facebook.ExrFacebookLoginActivity;
import jp.co.minefen.happilyPhotoViewer.sns.twitter.ExrTwitter;
import jp.co.minefen.happilyPhotoViewer.sns.twitter.ExrTwitterLoginActivity;

import twitter4j.Twitter;

/**
 * 
 * 設定Activity
 * 
 *
 */
public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Callback{

	
    // 問い合わせダイアログ
    public static final int DIALOG_ID_INQUIRY = 11; 
	private final String TAG = "SettingActivity";
	static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	
	//　設定
	static final int ACTION_FB_AUTH = 11;
	static final int ACTION_TW_AUTH = 12;
	/**
	 * When the launching intent carries this value as "AUTH", pressing Back returns RESULT_OK to
	 * the caller before finishing.
	 */
	static final int ACTION_SHARE_SETTING = 13;
	
	
	// 設定プリフレンス画面用
	static final String FIND_PREF_AUTOLOGIN = "auto_login_pref";
	/**
	 * These keys locate entries in R.xml.preferences and are the keys that
	 * onSharedPreferenceChanged dispatches on; the auto-login key is also the key of the boolean
	 * that saveAutoLoginPref writes.
	 */
	static final String FIND_PREF_FACEBOOK ="facebook_login";
	static final String FIND_PREF_TWITTER = "twitter_login";
	static final String FIND_PREF_INQUIRY = "inquiry";
	static final String FIND_PREF_PUSHMES = "push_message_pref";
	
	private ExrTwitter mExTwitter = null;
	private ExrFacebook mExFacebook = null;
	/**
	 * Set to this in onCreate; used as the context for the login intents and the registration-ID
	 * toast.
	 */
	private Context mActvContext = null;
	private PreferenceScreen mPsFbLogin = null;
	private PreferenceScreen mPsTwLogin = null;
	private PreferenceScreen mPsInquiry = null;
	private SharedPreferences mPrefTw;
	/**
	 * Passed as the options bundle to startActivityForResult for both login activities.
	 */
	private Bundle mSavedInstanceState = null;
	private SharedPreferences mSp;
	private CheckBoxPreference mCbAutologin;

	private Handler mHandler;

	private CheckBoxPreference mCbPush;

	/**
	 * Request codes that let onActivityResult tell a Twitter login result (77) from a Facebook one
	 * (88).
	 */
	private static final int REQUEST_TWAUTH = 77;
	private static final int REQUEST_FBAUTH = 88;

	/**
	 * Name shown in the Twitter summary. updateTwStatus reads this field rather than the stored
	 * screen name, so it must be set before that call.
	 */
	private String mTwName;

	/**
	 * Stays -1 when there is no intent or no "AUTH" extra, so neither action branch matches.
	 */
	private int mAction = -1;
	
	/**
	 * Set by a tap on the Facebook entry and cleared in onResume; it lets the unlink toast in
	 * updateFbStatus appear only after a tap, not during the refresh in onCreate.
	 */
	private boolean isClick = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mSavedInstanceState = savedInstanceState;
        
        // savedInstanceState is null on a first launch, so an empty bundle is kept and the login
        // activities always receive a non-null options bundle.
        if(null == savedInstanceState){
        	mSavedInstanceState = new Bundle();
        }
        
       Intent intent = getIntent();
    
       if(null != intent){
        	mAction = intent.getIntExtra("AUTH", -1);
          }

        // Must run before any findPreference call below, because those lookups search the loaded
        // hierarchy.
        addPreferencesFromResource(R.xml.preferences);
        
        mActvContext = this;
        
        // Twitter初期化
        mExTwitter = new ExrTwitter();
        mExTwitter.initialize(this);
        
        // Facebook初期化
        mExFacebook = new ExrFacebook();
        mExFacebook.initialize(this,getString(R.string.app_name));

        mPrefTw = getSharedPreferences("Twitter_seting",MODE_PRIVATE);

        mSp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mCbAutologin  = (CheckBoxPreference) getPreferenceScreen().findPreference(FIND_PREF_AUTOLOGIN);
        mCbPush = (CheckBoxPreference) getPreferenceScreen().findPreference(FIND_PREF_PUSHMES);
        mHandler = new Handler();
        
        mPsFbLogin = (PreferenceScreen)findPreference(FIND_PREF_FACEBOOK);
        mPsFbLogin.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				isClick = true;
				// A tap is ignored while either flag is set, so a Facebook and a Twitter login or
				// logout cannot start within the same short window.
				if(!mFbClickBlock && !mTwClickBlock){
					mFbClickBlock = true;
					if(!mExFacebook.isSessionOpened()){
						//未設定のときにはFBログインにいかせる
						startFaceBookLoginActivity();
					}else{
						logoutFaceBook();						
					}
				}

				// Posted on every tap, including ignored ones; it clears only the Facebook flag,
				// 1000 ms later.
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						mFbClickBlock = false;
					}}, 1000);
				
				return true;
			}
		});
        
        // Shows the cached name, or the unknown text, right away, then fetches the current name so
        // the summary can refresh when the reply arrives.
        if(mExFacebook.isSessionOpened()){
        	String name = mExFacebook.getUserNamePref();
        	if(null == name || 0 == name.length()){
        		name =  getString(R.string.setting_summary_unknown);
        	}

        	mPsFbLogin.setSummary(getString(R.string.setting_summary_done) +" : "+name);
        	execGetFacebookName();
        }

        
        mPsTwLogin = (PreferenceScreen)findPreference(FIND_PREF_TWITTER);
        mPsTwLogin.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				if(!mFbClickBlock && !mTwClickBlock){
					mTwClickBlock = true;
					if(!mExTwitter.isTwitterLogin()){
						startTwitterLoginActivity();
					}
					else{
						logoutTwitter();
					}
				}
				
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						mTwClickBlock = false;
					}}, 1000);
				
				return true;
			}});
        
        if(mExTwitter.isTwitterLogin()){
        	String name = mExTwitter.getScreenName();
        	if(null == name || 0 == name.length()){
        		name =  getString(R.string.setting_summary_unknown);
        	}
        	// Stored so that later calls to updateTwStatus, including the one in updateSummary,
        	// keep showing this name.
        	mTwName = name;
        	mPsTwLogin.setSummary(getString(R.string.setting_summary_done) +" : "+name);
        	execGetTwitterName();
        }
        
        mPsInquiry = (PreferenceScreen)findPreference(FIND_PREF_INQUIRY);
        mPsInquiry.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A new dialog is built for each tap; createDialog returns a non-null dialog only
				// for DIALOG_ID_INQUIRY.
				Dialog dialog = createDialog(DIALOG_ID_INQUIRY);
				dialog.show();
				return true;
			}
        });
        
        
       if(mAction == ACTION_FB_AUTH){
    	   mExFacebook.isSessionOpened();
       }

    	// Overwrites the summaries set above with the current state and saves the auto-login
    	// checkbox value.
    	updateSummary();
    }

    @Override
    protected void onDestroy() {
      	// Persists the checkbox state once more when the screen is destroyed.
      	saveAutoLoginPref(mCbAutologin.isChecked());
    	
    	super.onDestroy();
    }
    
	@Override
    public void onResume() {
        super.onResume();
        // The listener is attached only between onResume and onPause, so preference changes made
        // while paused trigger no update.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        isClick = false;
    }
   
	@Override
    public void onPause() {
        super.onPause();
       getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
	
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if(key.equals(FIND_PREF_AUTOLOGIN)) {
     	   OutLog.LOG_D(TAG, "PreferenceChange>>>> FIND_PREF_AUTOLOGIN");
    	}
    	else if(key.equals(FIND_PREF_FACEBOOK)) {
     		OutLog.LOG_D(TAG, "PreferenceChange>>>> FIND_PREF_FACEBOOK");
     		updateFbStatus();
    	}
    	else if(key.equals(FIND_PREF_INQUIRY)){
    		OutLog.LOG_D(TAG, "PreferenceChange>>>> FIND_PREF_INQUIRY");
    	}
    	else if(key.equals(FIND_PREF_PUSHMES)){
    		OutLog.LOG_D(TAG, "PreferenceChange>>>> FIND_PREF_PUSHMES");
    		// Toggling the push checkbox registers or unregisters with GCM right away.
    		updatePushStatus();
    	}
    	else if(key.equals(FIND_PREF_TWITTER)){
    		OutLog.LOG_D(TAG, "PreferenceChange>>>> FIND_PREF_TWITTER");    		
     		updateTwStatus();
    	}
    }	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is handled here; other keys get the default handling.
		boolean ret = true;
		
		  // Back is consumed here (ret stays true); the result is set only for the share-setting
		  // action.
		  switch (keyCode) {
	        
	        case KeyEvent.KEYCODE_BACK:
	        		if (mAction == ACTION_SHARE_SETTING) {
	        			setResult(RESULT_OK);
	        			finish();
	        		} else {
	        			finish();
	        		}
			break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
	        }
		
		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only RESULT_OK is handled; results with other request codes or cancelled logins leave
		// the summaries unchanged.
		if( REQUEST_TWAUTH ==requestCode){
			if (resultCode == RESULT_OK) {
				String name = mExTwitter.getScreenName();
				mTwName = name;
				// If the login screen left no screen name (null or ""), it is fetched from Twitter,
				// and the summary is updated when the reply arrives.
				if(null != mTwName && 0 != mTwName.length()){
					updateTwStatus();
				}
				//Twitterから名前を取得
				else{
					// 取得できるまでは「不明」で連携済みを表示する
					mTwName = getString(R.string.setting_summary_unknown);
					updateTwStatus();
					execGetTwitterName();
				}
			}
		}

		if( REQUEST_FBAUTH ==requestCode){
			if (resultCode == RESULT_OK) {
				
				// The Facebook summary is refreshed from the callback once the name has been
				// fetched and saved.
				execGetFacebookName();
				
			}
		}
	};

	
	
	/**
	 * Shared by both click listeners, so a tap on either entry blocks the other entry until its
	 * own flag is cleared.
	 */
	private boolean mFbClickBlock = false;
	private boolean mTwClickBlock = false;
	
	
	
	private void execGetFacebookName() {
		mExFacebook.doGetUserName(new ExrFacebook.OnFacebookRequestListener() {
			@Override
			public void onResult(GraphResponse response) {
			}
			
			@Override
			public void onResult(final String name) {
				// Saved before the refresh is posted, because updateFbStatus reads the name back
				// from this stored preference.
				mExFacebook.saveUserNamePref(name);
				
				// UIはメインスレッドに実行させる
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateFbStatus();
					}
				});
			}
			
			@Override
			public void onError(FacebookRequestError error) {
			}
		});
	}

	private void execGetTwitterName() {
		mExTwitter.doGetRequest(new ExrTwitter.TwitterRequest(){
			@Override
			public Object doRequest() {
		        // If there is no instance or getScreenName throws, name stays null, the instanceof
		        // check in onResult fails, and nothing is updated.
		        Twitter twitter = mExTwitter.getTwitterInstance();
		        String name = null;
		        if (twitter != null) {
		            try {
		                name = twitter.getScreenName();
		                
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		        }
		        
				return name;
			}
			@Override
			public void onResult(Object result) {
				// A null result fails this check, so a failed fetch leaves the cached name and
				// summary as they were.
				if(result instanceof String){
					final String name = (String)result;
					mExTwitter.saveScreenName(name);
					mTwName = name;
					
					// UIはメインスレッドに実行させる
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							updateTwStatus();
						}
					});

				}
			}});
	}
	
	
	
	
    /**
     * 
     * サマリー更新
     * 
     */
	public void updateSummary(){
		
		// Called from onCreate; each call reads the live login or checkbox state, so it can be
		// repeated at any time.
		updateFbStatus();    //FB
		updateTwStatus();    //TW
		updateAutoLoginStatus(); //自動ログイン
    	updatePushStatus();  //プッシュメッセージ
		
	}

	/**
	 * Twitter認証Activityの起動
	 * 
	 */
	private void startTwitterLoginActivity() {
		
		Intent intent = new Intent  (mActvContext,ExrTwitterLoginActivity.class);
		// The result comes back to onActivityResult under REQUEST_TWAUTH.
		startActivityForResult(intent,REQUEST_TWAUTH, mSavedInstanceState);
	}

	private void logoutTwitter() {
		// The login is removed first, so the following refresh sees a logged-out state and shows
		// the not-set summary.
		mExTwitter.removeLogin();
		updateTwStatus();
	}
	
	private void startFaceBookLoginActivity() {
		
		Intent intent = new Intent  (mActvContext,ExrFacebookLoginActivity.class);
		startActivityForResult(intent,REQUEST_FBAUTH, mSavedInstanceState);
	}
	
	private void logoutFaceBook() {
		// After closing, isSessionOpened is expected to be false, so updateFbStatus shows not-set
		// and, because a tap set isClick, the unlink toast.
		mExFacebook.closeSession();
		updateFbStatus();
	}

	
	   /**
	    * ダイアログ生成
	    * 
	    * @param id  ダイアログ識別子(ダイアログ種別)
	    * @return  生成ダイアログ
	    */
	   private Dialog createDialog(int id) {
		
		   // Stays null for any id other than DIALOG_ID_INQUIRY.
		   Dialog retdialog = null;
		
			switch (id) {
			case DIALOG_ID_INQUIRY:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("確認");
				builder.setMessage("happilyサイトのお問い合わせフォームへ移動します。よろしいですか？");
				// Back and outside taps do not dismiss the dialog; only the two buttons do.
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("問い合わせへ",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Opens the inquiry page from Utility.URL_INQUIRY in whatever app
								// handles ACTION_VIEW for that URI.
								Uri uri = Uri.parse(Utility.URL_INQUIRY);
								Intent browser = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(browser);

							}
						});
				builder.setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
							retdialog = builder.create();
							break;
						default:
							break;
						}

			return retdialog;
		}

	
	   /**
	    * 自動ログイン設定有無確認
	    * 
	    * @return 自動ログインするorしない true:する 
	    */
		private boolean isAutoLogin(){
			OutLog.LOG_D(TAG, "自動ログイン設定チェック");
			
			// Re-reads the default preferences before each read so the latest checkbox value is
			// returned; the value is false when the key is absent.
			mSp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			return mSp.getBoolean(FIND_PREF_AUTOLOGIN, false);
		}
		
	   /**
	    * 自動ログイン設定有無保存
	    * 
	    * @param isChecked 自動ログインするorしない true:する 
	    */
		private void saveAutoLoginPref(boolean isChecked) {
			
			OutLog.LOG_D(TAG, "自動ログイン設定保存 >>>" + String.valueOf(isChecked));

			mSp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// commit writes synchronously, so the value is stored before onDestroy continues.
			mSp.edit().putBoolean(FIND_PREF_AUTOLOGIN, isChecked).commit();
			
		}
		
		/**
		 * 
		 * Facebook 接続ステータス更新
		 * 
		 */
		private void updateFbStatus(){

			// An empty or missing cached name is shown as the unknown text rather than as a blank
			// after the colon.
			if(mExFacebook.isSessionOpened()){
				String name = mExFacebook.getUserNamePref();
				if(null == name || 0 == name.length()){
					name =  getString(R.string.setting_summary_unknown);
				}
				if(null != mPsFbLogin){
					mPsFbLogin.setSummary(getString(R.string.setting_summary_done) +" : "+name);
				}
			}
			else {
				if(null != mPsFbLogin){
					mPsFbLogin.setSummary(getString(R.string.setting_summary_notset));
				}
				// The toast appears whenever the session is closed after a tap, for example on
				// logout.
				if(isClick) Toast.makeText(getApplicationContext(),
						"Facebookとの連携を解除しました。", Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * 
		 * Twitter 接続ステータス更新
		 * 
		 */
		private void updateTwStatus(){
			
			if(mExTwitter.isTwitterLogin()){
				// If mTwName was never set, the summary ends with "null".
				mPsTwLogin.setSummary(getString(R.string.setting_summary_done) +" : "+mTwName);
			}
			else {
				mPsTwLogin.setSummary(getString(R.string.setting_summary_notset));
			}
			
		}

		/**
		 * 
		 * プッシュメッセージ ステータス更新
		 * 
		 */
		private void updatePushStatus(){

		      // GCM calls are made only on API level 8 and above; on older devices the checkbox
		      // has no effect.
		      if (Build.VERSION.SDK_INT > 7) {

		    	  if(mCbPush.isChecked()){
		    		  // Registration runs when the box is checked; unchecking unregisters this
		    		  // device.
		    		  GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		    	  }
		    	  else{
		    		  GCMRegistrar.unregister(this);
		    	  }
		      }
			
		}
		
		AsyncTask<Void, Void, String> mRegisterTask;

		/**
		 * Shows the GCM registration ID in a toast. The background task polls getRegistrationId in
		 * a loop until it returns a non-empty string, then onPostExecute shows it on the main
		 * thread.
		 */
		public void showRegId() {
			SettingActivity activity = this;
			mRegisterTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String regId = "";
					
					// 登録IDが取得できるまで待つ
					while(regId.equals("")){
						regId = GCMRegistrar.getRegistrationId(activity);
					}
					return regId;
				}

				@Override
				protected void onPostExecute(String result) {
					Toast.makeText(mActvContext, result, Toast.LENGTH_LONG).show();
					// The reference is cleared once the toast has been shown.
					mRegisterTask = null;
				}

			};
			mRegisterTask.execute(null, null, null);
		}
		
		/**
		 * 
		 * 自動ログイン設定保存
		 * 
		 */
		private void updateAutoLoginStatus(){

				// Keeps the stored auto-login flag equal to the checkbox state shown on screen.
				saveAutoLoginPref(mCbAutologin.isChecked());
		}
		
	

}
