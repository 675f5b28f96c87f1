/*
 * Shows one photo, given by URL, next to a caption box and two switches, and shares it to
 * Facebook, Twitter or both. onCreate loads the share choices from default preferences into static
 * Utility flags, asks the Facebook and Twitter helpers whether each is logged in, and downloads
 * the photo on a worker thread. A service can be shared to only when it is both chosen and logged
 * in, and those two facts drive the share button, the confirmation text and the upload chain.
 * After confirmation the Facebook upload runs first, and its end (or its error dialog) leads into
 * the Twitter upload when that is chosen, then to a completion dialog. Network callbacks post
 * their UI work through mHandler to the main thread.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import java.util.ArrayList;

import jp.co.minefen.happilyPhotoViewer.sns.facebook.ExrFacebook;
import jp.co.minefen.happilyPhotoViewer.sns.twitter.ExrTwitter;

public class SharePhotoActivity extends Activity{

	/**
	 * Log tag passed to OutLog for the debug messages below.
	 */
	private final String TAG = "SharePhotoActivity";

	// ダイアログ
	public static final int DIALOG_ID_SHARE		= 1;

	public static final int DIALOG_ID_FAILED	= 2;

	public static final int DIALOG_ID_ERROR		= 3;

    /**
     * Dialog ids for createDialog; the flow here requests SHARECONF from the share button and
     * SNSAUTH when no account is logged in.
     */
    public static final int DIALOG_ID_SHARECONF		= 4;

    public static final int DIALOG_ID_SNSAUTH		= 5;
	// ダイアログ

    // 画面遷移
    private static final int REQUEST_TWAUTH         = 7;
    
    /**
     * Request code for SettingActivity, started from the account dialog; onActivityResult reacts
     * to it only when the result is RESULT_OK.
     */
    private static final int REQUEST_SETTING        = 8;
    // 画面遷移


    /** コンテキスト */
	private Context mActvContext = null;

	// share
	private ImageButton mShareButton ;

	/**
	 * Created in onCreate on the main thread, so runnables posted from the download thread and the
	 * upload callbacks run on the main thread, where views may be touched.
	 */
	private Handler mHandler 				= null;

	private EditText mCaption ;

	/**
	 * Photo address from the launching intent's URL extra; it is both downloaded for the preview
	 * and passed as the single item of each upload list.
	 */
	private String mImageUrl ;

	/**
	 * Caption snapshot taken in uploadPhoto, so Facebook and Twitter get the same text even if the
	 * box is edited during the first upload.
	 */
	private String mCapText ;

	/**
	 * Names of the services that will receive the photo, spliced into the confirmation message;
	 * rebuilt by changeAddString and empty when no service is both chosen and logged in.
	 */
	private String dialogAddText   = "" ;

	private ToggleButton mSwFacebook ;

	private ToggleButton mSwTwitter ;

	/** Facebook/Twitterログイン状態取得のためのクラス */
	private ExrFacebook 	mExFacebook		= null;

	private ExrTwitter 		mExTwitter		= null;

	/**
	 * Login state, read in onCreate and refreshed by checkSwitchEnable; combined with the Utility
	 * share flags to decide what can be shared.
	 */
	private boolean			 isAuthFacebook	= false;

	private boolean			 isAuthTwitter	= false;

	/**
	 * The current horizontal upload dialog; each upload replaces it, and the callbacks only touch
	 * it while it is showing.
	 */
	private ProgressDialog mProgressDialog	= null ;

	private LinearLayout mInputCancel ;

	private ImageView mSharePhoto ;

	private ImageView mPhotoFrame ;

	private ProgressBar mProgressBar ;

	/**
	 * Kept so checkSwitchEnable can tell whether the account dialog is already on screen.
	 */
	private Dialog mSnsAuthDialog = null ;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow( ).addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		setContentView(R.layout.share_photo);

		mImageUrl = getIntent ( ).getStringExtra ( "URL" ) ;

		OutLog.LOG_D ( TAG , "mImageUrl>>>>>>" + mImageUrl ) ;

		mActvContext = this ;

		mHandler = new Handler();

        mExTwitter	= new ExrTwitter ( );

        mExTwitter.initialize ( this );

        mExFacebook	= new ExrFacebook ( );

        mExFacebook.initialize ( this , getString(R.string.app_name) );

        // Login state is read once here; onResume reads it again through checkSwitchEnable, so
        // returning from another screen refreshes it.
        isAuthFacebook = mExFacebook.isSessionOpened ( ) ;

        isAuthTwitter = mExTwitter.isTwitterLogin ( ) ;

		mCaption = (EditText)findViewById(R.id.share_caption);

		mSwFacebook = (ToggleButton)findViewById(R.id.sw_facebook);

		mSwTwitter = (ToggleButton)findViewById(R.id.sw_twitter);

		mInputCancel =(LinearLayout)findViewById(R.id.share_inputCancel);

		mSharePhoto = (ImageView)findViewById(R.id.share_photo_image);

		mPhotoFrame = (ImageView)findViewById(R.id.share_photo_frame);

		mProgressBar = (ProgressBar)findViewById(R.id.share_Photo_progressBar);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext( ));

        // The share choices live in static Utility fields, seeded from default preferences (false
        // when never saved); the switches and every share check read these fields, not the switch
        // state.
        Utility.isShareFacebook = sp.getBoolean("isShareFacebook",false);

        Utility.isShareTwitter = sp.getBoolean("isShareTwitter",false);

        mSwFacebook.setChecked(Utility.isShareFacebook);

        mSwTwitter.setChecked(Utility.isShareTwitter);

        // Built here so the confirmation text matches the restored choices before any switch is
        // tapped.
        changeAddString();

        // Photo and frame stay hidden, with the progress bar shown, until the download thread
        // delivers a bitmap.
        mSharePhoto.setVisibility(View.INVISIBLE);

        mPhotoFrame.setVisibility(View.INVISIBLE);

        mSwFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

		        // Flips the static flag rather than reading the switch; the two stay in step
		        // because both started from the same stored value and each tap changes both.
		        if(Utility.isShareFacebook){
		        	Utility.isShareFacebook = false ; 
				}
		        else{
		        	Utility.isShareFacebook = true ; 
				}

		        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext( ));

		        // commit writes synchronously, so the choice is stored before the button and text
		        // are refreshed, and it survives the next launch.
		        sp.edit().putBoolean("isShareFacebook",Utility.isShareFacebook).commit();

				// A choice only counts together with login, so the button and text are recomputed
				// from both.
				checkShareButtonEnable ( ) ;
				
				changeAddString ( ) ;
			}
		});

        mSwTwitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

		        if(Utility.isShareTwitter){
		        	Utility.isShareTwitter = false ; 
				}
		        else{
		        	Utility.isShareTwitter = true ; 
				}

		        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext( ));

		        sp.edit().putBoolean("isShareTwitter",Utility.isShareTwitter).commit();

				checkShareButtonEnable ( ) ;

				changeAddString ( ) ;
			}
		});

        mInputCancel.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                //ソフトキーボード非表示
                InputMethodManager inputMethodManager =
                        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// Returning false leaves the touch unconsumed, so it still reaches other handlers
				// after the keyboard is hidden.
				return false;
			}
		});

        mShareButton = (ImageButton)findViewById(R.id.btn_sharephoto);

        mShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	// A fresh dialog is built on each tap, so its message carries the current
            	// dialogAddText.
            	Dialog dialog = createDialog(DIALOG_ID_SHARECONF);
            	dialog.show();
            	v.invalidate();
            }
        });

        // Sets the initial enabled state now that mShareButton is assigned; the switch listeners
        // call it again on each tap.
        checkShareButtonEnable ( ) ;

        Button back = (Button)findViewById(R.id.btn_back);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	finish ( ) ;
            }
        });

        		// The download runs on a worker thread (no network on the main thread); the photo is
        		// shown through mHandler. If the download fails or returns null, the spinner stays
        		// and the photo and frame remain hidden.
        		new Thread(new Runnable() {
                	
    				@Override
    				public void run() {
    					
    					Bitmap bmp = null ;
    					
    					try {
    						// Any failure is only printed; bmp stays null and the posted runnable
    						// does nothing.
    						bmp = Utility.downloadImage ( mImageUrl ) ;
    					} catch (Exception e) {
    						e.printStackTrace();
    					}

    					// Final copy so the anonymous runnable can capture the result.
    					final Bitmap shown = bmp ;

    					mHandler.post(new Runnable() {

    	                @Override
    	                public void run() {

    	                if(shown != null){
    	                	
    	                	mPhotoFrame.setVisibility(View.VISIBLE);
    	                	
    	                	// The frame is sized from the bitmap's proportions before the image is
    	                	// shown inside it.
    	                	frameResize ( shown ) ;
    	                	
    	                    mSharePhoto.setImageBitmap(shown);

    	                	mSharePhoto.setVisibility(View.VISIBLE);
    	                	
    	                	mProgressBar.setVisibility(View.GONE);
    	                	
    	                }
    	                }
    					});
    				}
                }).start();
    }

    @Override
    protected void onResume() {

    	super.onResume();

		// Refreshes login state and switch enablement each time the screen comes back, and may
		// raise the account dialog; button state and dialog text are not recomputed here.
		checkSwitchEnable ( ) ;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    // Cancelled or failed returns are ignored here; onResume still runs afterwards and
	    // re-reads login state.
	    if( !(resultCode == Activity.RESULT_OK) ) {//startActivityForResultで返却されたresultCodeを判定。
	        return ;
	    }
	    switch(requestCode){
	    case REQUEST_SETTING:
	    	// マイページ設定結果による再認証
	    	checkSwitchEnable();
    		// After registering, the button and confirmation text are rebuilt from the new login
    		// state, which checkSwitchEnable has just read.
    		checkShareButtonEnable ( ) ;
    		changeAddString ( ) ;
	        break ;
	    default:
	        break;
	    }
	}

	/**
	 * ダイアログ作成
	 *
	 * @param dialogid
	 * @return 作成したダイアログ
	 */
	private Dialog createDialog(int dialogid) {

		// Any id not matched below leaves this null, and null is returned.
		Dialog retdialog = null;

        switch (dialogid) {
        case DIALOG_ID_FAILED:

	        {//######################### 失敗 #########################
	            AlertDialog.Builder metsubuilder = new AlertDialog.Builder(this);

				metsubuilder.setMessage( "テスト・テスト" );

				metsubuilder.setPositiveButton( "OK", null );

	            retdialog = metsubuilder.create();
	        }
			break;

        case DIALOG_ID_ERROR:

	  	   	{//######################### エラー #########################
	            AlertDialog.Builder metsubuilder = new AlertDialog.Builder(this);

				metsubuilder.setMessage( "テスト・テスト" );

				metsubuilder.setPositiveButton( "OK", null );

	            retdialog = metsubuilder.create();
	        }

            break;

        case DIALOG_ID_SHARE:

	   		{//######################### アップロード中 #########################

	             // プログレスダイアログを表示
				ProgressDialog progdlg = new ProgressDialog(this);

	   	  		progdlg.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
	   	  		progdlg.setCancelable( true );
	            progdlg.setMessage("アップロード中・・・");
	            retdialog = progdlg;
	  		}
	        break ;

        case DIALOG_ID_SHARECONF:

            {
	            AlertDialog.Builder metsubuilder = new AlertDialog.Builder(this);

                metsubuilder.setTitle("確認");

                OutLog.LOG_D ( TAG , "isShareFacebook>>>>>" + Utility.isShareFacebook ) ;

                OutLog.LOG_D ( TAG , "isShareTwitter>>>>>" + Utility.isShareTwitter ) ;

                OutLog.LOG_D ( TAG , "addText>>>>>" + dialogAddText ) ;

                // dialogAddText already ends in the particle, for example FacebookとTwitterに when
                // both are chosen and logged in, so it is placed straight before the verb.
                metsubuilder.setMessage( "選択した写真を\n" + dialogAddText + "アップロードします。\nよろしいですか？" );

                // Not cancelable: the user must pick OK or cancel, and only OK starts uploadPhoto.
                metsubuilder.setCancelable(false);

	            metsubuilder.setIcon(android.R.drawable.ic_dialog_alert);
	            // OK時の処理
	            metsubuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	
	                	dialog.dismiss();

	                	uploadPhoto ( ) ;
	                }
	            });

	            // NG時の処理
	            metsubuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            });

	            retdialog = metsubuilder.create();
	        }

            break;

        case DIALOG_ID_SNSAUTH:

	  		{//######################### 認証 #########################
	            AlertDialog.Builder metsubuilder = new AlertDialog.Builder(this);

	            metsubuilder.setTitle("確認");

	            metsubuilder.setMessage( "共有先のアカウントが登録されていません。\n登録しますか？" );

	            // Cannot be dismissed with back, so the user must either register through
	            // SettingActivity or leave the screen.
	            metsubuilder.setCancelable(false);

	            metsubuilder.setIcon(android.R.drawable.ic_dialog_alert);
	            // OK時の処理
	            metsubuilder.setPositiveButton("登録する", new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent ( getApplication ( ) , SettingActivity.class ) ;

						intent.putExtra("AUTH", SettingActivity.ACTION_SHARE_SETTING);

						// The result comes back to onActivityResult under REQUEST_SETTING.
						startActivityForResult(intent, REQUEST_SETTING);
	                }
	            });

	            // NG時の処理
	            metsubuilder.setNegativeButton("共有をやめる", new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int which) {

						finish ( ) ;
	                }
	            });

	            retdialog = metsubuilder.create();
	  		}

	  		 break ;

		}

        return retdialog;
	}

	private void turnBack(boolean isComplete) {
	}

	/**
	 * Shrinks the frame's shorter side to the bitmap's aspect ratio, keeps the longer side, then
	 * adds a 5-pixel border each way, treating the frame's layout param width and height as pixel
	 * sizes. Example: a 300x300 frame and a 400x800 bitmap give scale 0.5 and vW = (int)(150 - 1)
	 * = 149, so the frame becomes 154x305; an 800x400 bitmap gives 305x154.
	 */
	private void frameResize(Bitmap bmp){
		
		ViewGroup.LayoutParams param = mPhotoFrame.getLayoutParams();

		int vW = param.width;

		int vH = param.height;

		OutLog.LOG_D ( TAG , "vW >>>> " + vW ) ;

		OutLog.LOG_D ( TAG , "vH >>>> " + vH ) ;

		int bW = bmp.getWidth( );

		int bH = bmp.getHeight();

		OutLog.LOG_D ( TAG , "bW >>>> " + bW ) ;

		OutLog.LOG_D ( TAG , "bH >>>> " + bH ) ;
		
		// A square bitmap takes the else branch with scale 1, so only the height loses one pixel:
		// a 300x300 frame becomes 305x304.
		if(bW<bH){
			
			float scale = (float)bW/(float)bH ;
			
			OutLog.LOG_D ( TAG , "scale >>>> " + scale ) ;

			vW = (int) ((float)vW*scale-1);
			
        	OutLog.LOG_D ( TAG , "vW >>>> " + vW ) ;
        	
        	OutLog.LOG_D ( TAG , "vH >>>> " + vH ) ;
		}
		else{

			float scale = (float)bH/(float)bW ;

			OutLog.LOG_D ( TAG , "scale >>>> " + scale ) ;

			vH = (int) ((float)vH*scale-1);

        	OutLog.LOG_D ( TAG , "vW >>>> " + vW ) ;
        	
        	OutLog.LOG_D ( TAG , "vH >>>> " + vH ) ;
		}

		int FrameMarginW =5;

		int FrameMarginH =5;
		
		param.width = vW+FrameMarginW;
		
		param.height = vH+FrameMarginH;

		// The same params object was changed in place; setting it again makes the frame lay out
		// with the new size.
		mPhotoFrame.setLayoutParams(param);

	}

	/**
	 * Enabled when at least one service is both chosen and logged in; for example, Facebook chosen
	 * but logged out and Twitter logged in but not chosen leaves the button disabled.
	 */
	private void checkShareButtonEnable ( ) {
		
		boolean shareFB = Utility.isShareFacebook && isAuthFacebook ;

		boolean shareTW = Utility.isShareTwitter && isAuthTwitter ;
		
		if(!shareFB && !shareTW){
			
			mShareButton.setEnabled(false);
		}
		else{
			
			mShareButton.setEnabled(true);
		}
		
	}

	/**
	 * Cases: Facebook only gives Facebookに, Twitter only gives Twitterに, both give
	 * FacebookとTwitterに, and neither leaves it empty.
	 */
	private void changeAddString ( ) {
		
		dialogAddText = "" ;

		if(Utility.isShareFacebook && isAuthFacebook){
			
			dialogAddText += "Facebook" ;
			
			if(Utility.isShareTwitter && isAuthTwitter){
				
				dialogAddText += "とTwitterに";
			}
			else{
				
				dialogAddText += "に";
			}
		}
		else if(Utility.isShareTwitter && isAuthTwitter){
			
			dialogAddText += "Twitterに";
		}
		
	}
	
	private void checkSwitchEnable ( ) {
		
		// If a login query throws, the flags keep their earlier values; a Facebook failure also
		// skips the Twitter query.
		try {
			
			isAuthFacebook = mExFacebook.isSessionOpened ( ) ;
			
			isAuthTwitter = mExTwitter.isTwitterLogin ( ) ;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A logged-out service's switch is disabled but keeps its checked state; the share checks
		// still ignore that service because they also require login.
		if(isAuthFacebook){
			
			mSwFacebook.setEnabled(true);
		}
		else{
			
			mSwFacebook.setEnabled(false);
		}
		if(isAuthTwitter){
			
			mSwTwitter.setEnabled(true);
		}
		else{
			
			mSwTwitter.setEnabled(false);
		}
		
		// With no account logged in, sharing is impossible, so the user must register or leave the
		// screen.
		// onActivityResult and the onResume after it both come here: one dialog is enough.
		if(!isAuthFacebook && !isAuthTwitter && (mSnsAuthDialog == null || !mSnsAuthDialog.isShowing())){
			
        	mSnsAuthDialog = createDialog(DIALOG_ID_SNSAUTH);

        	mSnsAuthDialog.show();
		}
		
	}

    private String mTwName;

    private String nechatterStatus;

    /**
     * True when the Twitter_seting preferences hold status available, in which case the stored
     * twitter_name is also copied into mTwName; a missing status reads as empty and gives false.
     */
    private final boolean isTwConnected() {

        SharedPreferences pref = getSharedPreferences("Twitter_seting",Context.MODE_PRIVATE);
            nechatterStatus = pref.getString("status", "");

        if (nechatterStatus != null && nechatterStatus.equals("available")) {

            mTwName = pref.getString("twitter_name","");

            return true;
        } else {

            return false;
        }

    }
    
	/**
	 * Facebook goes first when it is chosen, and Twitter then follows through fbNext. With Twitter
	 * only, its upload starts directly. With neither, nothing starts.
	 */
	private void uploadPhoto ( ) {
		
		boolean isFacebook	= Utility.isShareFacebook && isAuthFacebook ;
		
		boolean isTwitter	= Utility.isShareTwitter && isAuthTwitter ;

		mCapText = mCaption.getText().toString ( ) ;

		if(isFacebook){
			
			startFacebookUpload ( ) ;
		}
		else if(isTwitter){
			
			startTwitterUpload ( ) ;
		}
	}

	/**
	 * Continuation after the Facebook step, reached from a completed upload or from closing the
	 * Facebook error dialog: Twitter when it is chosen and logged in, otherwise the completion
	 * dialog.
	 */
	private void fbNext ( ) {

		boolean isTwitter	= Utility.isShareTwitter && isAuthTwitter ;
		
		if(isTwitter){

			startTwitterUpload ( ) ;
		}
		else{
			
			// アップロード成功
			showUpLoadCompleteDialog ( ) ;
		}
		
	}
	
	/**
	 * facebookアップロード
	 *  
	 */
	private void startFacebookUpload ( ) {
		
		// A one-item list, since the helper takes a list of image addresses; the dialog max is set
		// to the same count.
		ArrayList<String> list = new ArrayList<String>();

    	list.clear ( ) ;

    	list.add(mImageUrl);

		showUpLoadDialog ( 1 , getString ( R.string.common_facebook ) ) ;

		String msg 		= mCapText ;

		mExFacebook.doPostUrlImageList(list, msg ,new ExrFacebook.OnFacebookRequestListener(){

			@Override
			public void onResult(String result) {

			}

			@Override
			public void onResult(GraphResponse response) {

	            mHandler.post(new Runnable() {

	                @Override
	                public void run() {

	                    if(mProgressDialog != null && mProgressDialog.isShowing( )) {

	                    	// プログレス1つ進める
	                        mProgressDialog.setProgress(mProgressDialog.getProgress( ) + 1 ) ;
	                    }

	                    // 全てのイメージのアップロードが終わったらダイアログを閉じる
	                    if(mProgressDialog != null && mProgressDialog.isShowing( )) {

	                    	// With max 1, the first response moves progress from 0 to 1, which
	                    	// equals max, so the dialog closes and fbNext runs; a response that
	                    	// arrives after the dialog has closed changes nothing.
	                    	if(mProgressDialog.getMax( ) == mProgressDialog.getProgress( )) {

	                    		mProgressDialog.dismiss( ) ;

	                            fbNext ( ) ;
	                        }
	                    }
	                }
	            });
			}

			@Override
			public void onError(FacebookRequestError error) {
				
                // dismissProgress posts to the main thread, so the progress dialog closes there
                // whichever thread delivers this error.
                dismissProgress( ) ;

				// A null error closes the progress dialog but shows nothing and does not continue
				// to fbNext.
				if(error != null) {

					// Facebookエラー
					showFbUpLoadErrorDialog(error.getErrorCode ( ));
				}

	            resume ( ) ;
	            
			}
		});

	}

	/**
	 * twitterアップロード
	 *
	 */
	private void startTwitterUpload ( ) {

		ArrayList<String> list = new ArrayList<String>();

		list.clear ( ) ;

		list.add ( mImageUrl ) ;

		showUpLoadDialog ( 1 , getString ( R.string.common_twitter ) ) ;

		String msg 		= mCapText ;

		String ext 		= "" ;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Preference switches add a hashtag and a web address as extra text passed beside the
		// caption; with both on, ext holds the hashtag, two spaces, a line break and the address.
		if(sp.getBoolean(getString(R.string.conf_tweet_key) , false)) {

			ext += " #happilyphoto";
		}

		if(sp.getBoolean(getString(R.string.conf_url_key) , false)) {

	        // The extra space is added only when the hashtag came first.
	        if(!ext.isEmpty()) {

	        	ext += " ";
	        }

			ext += " \n" + "http://www.photopage.example/";
		}

		ExrTwitter.TwitterUpLoadListener twListener = new ExrTwitter.TwitterUpLoadListener ( ) {

			@Override
			public void onSuccess() {

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if(mProgressDialog != null && mProgressDialog.isShowing( )) {

                        	// プログレス1つ進める
                            mProgressDialog.setProgress(mProgressDialog.getProgress( ) + 1 ) ;
                        }

                        // 全てのイメージのアップロードが終わったらダイアログを閉じる
                        if(mProgressDialog != null && mProgressDialog.isShowing( )) {

                        	// Same single-step check as the Facebook callback; Twitter is the last
                        	// step, so success ends with the completion dialog.
                        	if(mProgressDialog.getMax( ) == mProgressDialog.getProgress( )) {

                        		mProgressDialog.dismiss( ) ;

    	                        // アップロード成功
    	                        showUpLoadCompleteDialog ( ) ;
                            }
                        }
                    }
                });
			}

			// A Twitter failure closes the progress dialog and tells the user, with the error code.
			@Override
			public void onError(Exception e, final int errorId) {
				
                dismissProgress( ) ;

				e.printStackTrace( ) ;

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                    	// The error dialog is posted to the main thread; its close button only
                    	// dismisses it, so nothing follows a Twitter failure.
                    	showTwUpLoadErrorDialog ( errorId ) ;
                    }
                });
			}
		} ;

		mExTwitter.execAsyncCommitImage(msg, ext, list, twListener);

	}

    /**
     * Posts a one-step advance of the progress dialog to the main thread, doing nothing when no
     * dialog is showing.
     */
    private void onProgressUpdate( ) {

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if(mProgressDialog != null && mProgressDialog.isShowing( )) {

                    mProgressDialog.setProgress(mProgressDialog.getProgress( ) + 1 ) ;
                }
            }
        });
    }

    /**
     * Can be called from callback threads; the showing check makes repeated calls do nothing.
     */
    private void dismissProgress( ) {

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if(mProgressDialog != null && mProgressDialog.isShowing( )) {

                    mProgressDialog.dismiss( ) ;
                }
            }
        });
    }
    
    private void resume ( ) {
    	
    }

    /**
	 * 画像アップロードダイアログ表示
	 */
	private void showUpLoadDialog ( int maxImgNum , String snstype ) {

		String msg = getString ( R.string.dialog_share_photo_uploading_message ) ;

			// The resource text carries a literal %s that is swapped by plain string replacement,
			// not formatting, so every occurrence gets the service name.
			msg = msg.replace("%s", snstype);

        mProgressDialog = new ProgressDialog ( this ) ;

		if(mProgressDialog != null) {

			mProgressDialog.setTitle ( getString ( R.string.dialog_share_photo_uploading_title ) ) ;
			mProgressDialog.setMessage ( msg ) ;
			// Not cancelable, so only the upload callbacks or dismissProgress close it.
			mProgressDialog.setCancelable ( false ) ;
			mProgressDialog.setProgressStyle ( ProgressDialog.STYLE_HORIZONTAL ) ;
			// Progress starts at 0 against maxImgNum, and the callbacks close the dialog when
			// progress reaches the max.
			mProgressDialog.setProgress ( 0 ) ;
			// アップロードする画像数
			mProgressDialog.setMax ( maxImgNum ) ;
			mProgressDialog.show();
		}
	}

	/**
	 * 画像アップアップロード完了ダイアログ
	 */
	private void showUpLoadCompleteDialog ( ) {

		String msg = getString(R.string.dialog_share_photo_upload_complete_message ) ;

		AlertDialog.Builder builder = new AlertDialog.Builder ( this ) ;

		builder.setTitle ( getString ( R.string.dialog_share_photo_upload_complete_title ) ) ;
		builder.setMessage ( msg ) ;
		builder.setCancelable ( true ) ;
		builder.setIcon ( android.R.drawable.ic_dialog_info ) ;
		builder.setPositiveButton ( getString ( R.string.dialog_share_photo_upload_confirm_positive ) , new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which) {

				turnBack ( true ) ;
			}
		});
		// Cancelable, so back also ends here and takes the same turnBack(true) path as the button.
		builder.setOnCancelListener( new DialogInterface.OnCancelListener( ) {

			@Override
			public void onCancel( DialogInterface dialog) {

				turnBack ( true ) ;
			}
		} ) ;

		builder.create( ).show( ) ;
	}

	/**
	 * Twitterアップロードエラー表示
	 * @param code エラーコード
	 */
	private void showTwUpLoadErrorDialog ( int code ) {

		AlertDialog.Builder builder = new AlertDialog.Builder ( this ) ;

		builder.setTitle ( getString ( R.string.common_confirm ) ) ;
		builder.setMessage ( "Twitterへのアップロードに失敗しました。(エラーコード: " + code + ")" ) ;
		builder.setCancelable ( true ) ;
		builder.setIcon ( android.R.drawable.ic_dialog_info ) ;
		// A null listener means the button just closes the dialog.
		builder.setPositiveButton ( getString ( R.string.common_close ) , null ) ;

		builder.create( ).show( ) ;
	}

	/**
	 * fbアルバムアップロードエラー表示
	 * @param code エラーコード
	 */
	private void showFbUpLoadErrorDialog ( int code ) {

		String msg = getString ( R.string.error_dialog_share_fb_album_info_get ) ;

       	// The error code replaces every %s in the resource message.
       	msg = msg.replace("%s" , Integer.toString ( code ) );

		AlertDialog.Builder builder = new AlertDialog.Builder ( this ) ;

		builder.setTitle ( getString ( R.string.common_confirm ) ) ;
		builder.setMessage ( msg ) ;
		builder.setCancelable ( true ) ;
		builder.setIcon ( android.R.drawable.ic_dialog_info ) ;
		builder.setPositiveButton ( getString ( R.string.common_close ) , new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which) {

                // Closing with the button continues the chain through fbNext, so a chosen Twitter
                // share still runs after a Facebook failure; cancelling with back does not
                // continue.
                fbNext ( ) ;
			}
		});

		builder.create( ).show( ) ;
	}
}
