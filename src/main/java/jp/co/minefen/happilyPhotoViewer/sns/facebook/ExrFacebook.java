/*
 * Wraps the Facebook SDK's login manager, current access token and Graph requests: login and
 * permission checks, reading the user name, finding or creating an album by name, and posting
 * photos by cached bitmap or by URL. initialize must run first; it stores the context and album
 * name, sets isInit and registers a CallbackManager that onActivityResult feeds login results
 * into. Multi-image uploads share one queue, albumUploadList, where each request's callback
 * removes the head item and starts the next, and destroy clears isInit so pending callbacks stop
 * the chain. Session and permission state is not kept here but read each time from the SDK's
 * current access token.
 */
package jp.co.minefen.happilyPhotoViewer.sns.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.minefen.happilyPhotoViewer.ExrImageCacheManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebookの制御を行うクラス
 */
public class ExrFacebook {
	
    /**
     * hasPublishPermission checks only the first entry, hasAllPublishPermission every entry;
     * startPublishPermissions requests the whole list.
     */
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");		/// 書き込み用パーミッションリスト
    private static final List<String> READ_PERMISSIONS = Arrays.asList("email");					/// 読み込み用パーミッションリスト
    private static final String FACEBOOK_PREF_NAME = "pref_facebook_conf";							/// Facebook設定のプリファレンス名
    private static final String PREF_VAL_KEY_NAME = "facebook_name";								/// Facebookユーザ名
    private static int FB_ERROR_CODE_LIMIT = 341;
    /**
     * Set by initialize and cleared by destroy; the list upload entry points do nothing while it
     * is false, and upload callbacks ignore their response, which ends a queue in progress.
     */
    private boolean isInit = false;
	/**
	 * Set when the permission activity is launched and cleared by endPermission or destroy; while
	 * set, startPermissionActivity will not launch another.
	 */
	private boolean isPermissing = false;
    /**
     * Matched against album names in doGetAlbumID and sent as the name when an album is created.
     */
    private String mAlbumName = null;
    /**
     * Needed by getSharedPreferences, so the preference methods require initialize to have run.
     */
    private Context mContext = null;
    /**
     * Upload queue of image URLs; index 0 is the item currently being posted. Null until the first
     * list upload, and replaced by each new list.
     */
    private ArrayList<String> albumUploadList = null;								/// アップロード実行リスト
	/**
	 * onActivityResult uses this without a null check, so it must be called between initialize and
	 * destroy.
	 */
	private CallbackManager callbackManager = null;
	
    /**
     * コンストラクタ
     */
    public ExrFacebook() {
    }
    

	/** セッション状態通知イベント
	 */
	private AccessToken.AccessTokenCreationCallback statusCallback = new AccessToken.AccessTokenCreationCallback() {

		/** セッションがオープンしている
		 * @param session セッション
		 */
		@Override
		public void onSuccess(AccessToken session) {
		}
		

		@Override
		public void onError(FacebookException exception) {
		}
	};	

	
	 /**
     * セッション状態の通知インターフェース
     */
	public interface OnSessionStatusListener {
		 public void onOpened();
	 }

    /**
     * Facebookリクエストレスポンス通知インターフェース
     */
    public interface OnFacebookRequestListener {
        /**
         * Graph errors arrive through onError; onResult(String) carries an album ID or user name,
         * and onResult(GraphResponse) the response of a single upload.
         */
        public void onError(FacebookRequestError error);
        public void onResult(GraphResponse response);
        public void onResult(String id);
   	}    
    
    /**
    * 初期化
    */
	public void initialize(Context context, final String aname) {
		isInit = true;
		mContext = context;
		mAlbumName = aname;
		
		// The SDK is initialized before the CallbackManager and LoginManager below are used.
		FacebookSdk.sdkInitialize(context);
		
		callbackManager = CallbackManager.Factory.create();
		// This callback sees login results only when onActivityResult passes each activity result
		// on to callbackManager.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult result) {
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException error) {
					}
				});
	}
		 
	 
    /**
    * リソース・状態のクリア
    */
    public void destroy() {
		// Clearing isInit makes any upload callback still pending drop its response instead of
		// posting the next item.
		callbackManager = null;
		
		isInit = false;
		isPermissing = false;
	}    
    
    
	 /**
     * シェアプリファレンス取得
     * @return プリファレンス
     */
    @SuppressWarnings("deprecation")
	private SharedPreferences getSharedPreferences() {
		// A private file of its own, separate from the default preferences that SnsManager writes.
		return mContext.getSharedPreferences(FACEBOOK_PREF_NAME, Activity.MODE_PRIVATE);
    }
    
    /**
     * シェアプリファレンスからFacebookユーザ名取得
     * @return ユーザ名
     */
    public String getUserNamePref() {
    	SharedPreferences pref = getSharedPreferences();
    	String username = null;
    	if (pref != null) {
    		// Gives "" when no name has been saved; null is returned only if the preferences
    		// object is null.
    		username = pref.getString(PREF_VAL_KEY_NAME, "");
    	}
    	
    	return username;
    }
    
    /**
     * シェアプリファレンスにFacebookユーザ名を保存
     * @param name ユーザ名
     * @return 成功した場合にtrue
     */
    public boolean saveUserNamePref(String name) {
    	SharedPreferences pref = getSharedPreferences();
    	boolean bOk = false;
    	if (pref != null) {
    		SharedPreferences.Editor editor = pref.edit();
    		editor.putString(PREF_VAL_KEY_NAME, name);
    		// commit() writes synchronously and its result becomes the return value.
    		bOk = editor.commit();
    	}

    	return bOk;
    }
    
	
    /**
     * セッションを終了する
     */
    public void closeSession() {
        LoginManager lm = LoginManager.getInstance();
        if (lm != null) {
        	// Logging out clears the current token, so isSessionOpened returns false afterwards.
        	lm.logOut();
        }
    }
    
    
    /** セッションのセットアップ
     * @param activity アクティビティ
     * @param savedInstanceState 状態バンドル
     */
    public void setUpSession(Activity activity, Bundle savedInstanceState) {
		LoginManager lm = LoginManager.getInstance();
    }
	 
	 
    /** Facebookログインシーケンス
     * @param activity アクティビティ
     * @param pListener セッション状態通知リスナー
     * @param savedInstanceState 状態バンドル
     * @return シーケンスを実行する場合にtrue
     */
    public boolean execLogin(Activity activity, OnSessionStatusListener pListener, Bundle savedInstanceState) {
		boolean bRet = false;
		
		// Login is started only when the current token lacks a read permission; true means the
		// login screen was opened and its result comes back through onActivityResult, false means
		// nothing needed doing.
		if (!hasAllReadPermission()) {
			
			bRet = true;
			// 読み取り権限がない場合はログインを要求する
			LoginManager lm = LoginManager.getInstance();
			if (lm != null) {
				lm.logInWithReadPermissions(activity, READ_PERMISSIONS);
			}
		}
			
		return bRet;
	 }    
    
	public boolean doPostImage(String message, final String path, GraphRequest.Callback callback) {
		boolean b = false;
		// The path is used as the disk-cache key, i.e. an image URL that GetImageTask has cached;
		// an image not in the cache is not posted and false is returned.
		Bitmap bmp = ExrImageCacheManager.getBmpfromDiskCache(path);
		if (bmp != null) {

			try {
				AccessToken at = AccessToken.getCurrentAccessToken();
				if (at != null ) {
					
					// Uploads the bitmap to the user's photos with the message as caption; the
					// callback receives the response when the upload completes.
					GraphRequest request = GraphRequest.newUploadPhotoRequest(at, "me/photos", bmp, message, null, callback);
					if (request != null) {
						request.executeAsync();
					}
					// Set once the bitmap is found, a token is there and nothing threw. With no
					// current token, no request is sent and false is returned.
					b = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return b;
	}

	public boolean doPostUrlImage(String message, final String url, GraphRequest.Callback callback) {
		boolean bOk = false;
		// A null or empty url sends nothing and returns false; the image is fetched by the server
		// from the URL, not read from the cache.
		if ((url != null) && (url.length() != 0)) {
			Bundle fbparams = new Bundle();
			fbparams.putString("url", url);
			if (message != null) {
				fbparams.putString("caption", message);
			}
			
			AccessToken at = AccessToken.getCurrentAccessToken();
			GraphRequest request = new GraphRequest(at, "me/photos", fbparams, HttpMethod.POST, callback);
			try {
				request.executeAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Set once the request has been handed over; the outcome of the post arrives only in
			// the callback.
			bOk = true;
		}
		
		return bOk;
	}
	
	/** アップロードループ
	 * @param listener レスポンスリスナー
	 */
	public void _doPostList(final String caption, final OnFacebookRequestListener listener) {

		// Requires albumUploadList to be set. Each call posts the head item and its callback
		// removes it and recurses, so items go one at a time. Example: with [a, b], a is posted;
		// on success a is removed, onResult fires and b is posted; on a Graph error a is removed,
		// onError fires and b stays queued unposted.
		if (albumUploadList.size() != 0) {
			String item = albumUploadList.get(0);
			boolean b = doPostImage(
					caption,
					item, 
					new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							// Responses arriving after destroy are ignored and the chain stops
							// here.
							if (isInit == true) {
								FacebookRequestError reqerr = response.getError();
								response.getConnection();
								response.getJSONObject();
																
								// Removed before the listener is told, so the listener sees the
								// queue without the finished item.
								albumUploadList.remove(0);

								if (reqerr != null) {
									if (listener != null) {
										 listener.onError(reqerr);
									}
								} else {
									
									if (listener != null) {
										listener.onResult(response);
									}

									// Only a successful post moves on to the next item.
									if (albumUploadList.size() > 0) {
										_doPostList(caption, listener);
									}
								}
							}
						}});

			// false means the bitmap was not in the disk cache or there is no current token. The
			// listener gets onError(null), and the item stays at the head of the queue.
			if ((false == b) && (listener != null)) {
				listener.onError(null);
			}
		}
	}	
	
	
    /**
	 * ストリームへの複数画像アップロードシーケンス(オプション：フォルダには影響されない)
     * @param pathlist パスのリスト
     * @param caption アップロード時のキャプション
	 * @param listener レスポンスリスナー
     */
	public void doPostUrlImageList(final ArrayList<String> pathlist, final String caption, final OnFacebookRequestListener listener) {

    	// Does nothing for a null or empty list or before initialize.
    	if ((pathlist != null) && (pathlist.size() != 0) && (isInit == true)) {

    		if (albumUploadList != null) {
    			albumUploadList.clear();
    		}

    		// Downloads and caches any missing images off the main thread; onPostExecute then runs
    		// on the main thread with the URLs that ended up cached and starts the upload chain.
    		GetImageTask getcacheTask = new GetImageTask(pathlist) {
    			@Override
    			protected void onPostExecute(ArrayList<String> result) {
    				
    				// The queue becomes the cached subset only; URLs that could not be downloaded
    				// or cached are dropped here without a listener call.
    				albumUploadList = new ArrayList<String>(result);
    				
    				_doPostList(caption, listener);
    				
    			}
    			@Override
    			protected void onPreExecute() {
    			}

    		};

    		getcacheTask.execute();

    	}
	}    
    	
    
    /** アルバムIDを保持する(存在しなければアルバムを作成する)
     * @param listener レスポンスリスナー
     */
    public void setUpAlbumID(final OnFacebookRequestListener listener) {
    	// Chains two requests: looks the album up by name and, only when that gives a null or
    	// empty ID, creates it; either way the ID reaches listener.onResult(String). The listener
    	// must not be null, since each branch calls it directly.
    	OnFacebookRequestListener l = new OnFacebookRequestListener(){

			@Override
			public void onResult(String id) {
				if ((id != null) && (id.length() != 0)) {
					// すでにフォルダが存在する場合は該当のフォルダを使用する
					listener.onResult(id);
				} else {
					// フォルダを作成する
					execCreateAlbum(new OnFacebookRequestListener(){
						@Override
						public void onResult(String id) {
							listener.onResult(id);
						}
						
						@Override
						public void onResult(GraphResponse response) {
							listener.onResult(response);
						}

						@Override
						public void onError(FacebookRequestError error) {
							listener.onError(error);
						}
					});
				}
			}
			
			@Override
			public void onResult(GraphResponse response) {
				listener.onResult(response);
			}
			
			@Override
			public void onError(FacebookRequestError error) {
				listener.onError(error);
			}
    	};
    	doGetAlbumID(l);
    }

	/** アルバムIDを作成する
	 * @param listener レスポンスリスナー
	 * @return 成功した場合にtrue
	 */
	public boolean execCreateAlbum(final OnFacebookRequestListener listener) {
		boolean b = false;

		// Needs a listener and a current token; otherwise nothing is sent and false is returned.
		if ((listener != null) && (isSessionOpened() == true)) {
	    	Bundle params = new Bundle();
	        // The album is created under the name given to initialize, the same name doGetAlbumID
	        // later matches.
	        params.putString("name", mAlbumName);

	        AccessToken at = AccessToken.getCurrentAccessToken();
			GraphRequest request = new GraphRequest(
						at,
					    "me/albums", 
					    params,
					    HttpMethod.POST,
						new GraphRequest.Callback() {
				            public void onCompleted(GraphResponse response) {
				            	// An error goes to onError. Otherwise the listener is called only when
				            	// the response has a JSON body, and a missing "id" is passed on as null.
				            	if ((response != null) && (response.getError() != null)) {
				            		listener.onError(response.getError());
				            	} else if ((response != null) && (response.getJSONObject() != null)) {
				            		
				            		String id = null;
				            		try {
				            			id = response.getJSONObject().getString("id");
				            		} catch (JSONException e) {
				            			e.printStackTrace();
				            		}
				            		
				            		listener.onResult(id);
				            	}
				            }
						});			

					
			try {
				request.executeAsync();
				// True only means the request was queued; the new album ID arrives through the
				// listener.
				b = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
        return b;
	}
	
	
    /** アルバムに画像をポストするシーケンス
     * @param listener レスポンスリスナー
     */
    public void execPostUrlImageForAlbum(final ArrayList<String> list, final String caption, final OnFacebookRequestListener listener) {
    	// The album ID is resolved first; when it arrives the four-argument overload below starts
    	// uploading the list into that album.
    	OnFacebookRequestListener l = new OnFacebookRequestListener(){

			@Override
			public void onResult(String id) {
				execPostUrlImageForAlbum(id, list, caption, listener);
			}
			
			@Override
			public void onResult(GraphResponse response) {
				if (listener != null) {
					listener.onResult(response);
				}
			}
			
			@Override
			public void onError(FacebookRequestError error) {
				if (listener != null) {
					listener.onError(error);
				}
			}
    	};
    	setUpAlbumID(l);
    }    
    
	/** アルバムに複数画像アップロードシーケンス
	 * @param albumid アルバムID
     * @param pathlist パスのリスト
     * @param caption アップロード時のキャプション
     * @param listener レスポンスリスナー
	 */
	public void execPostUrlImageForAlbum(final String albumid, final ArrayList<String> pathlist, final String caption, final OnFacebookRequestListener listener) {

    	// Does nothing for a null or empty list or before initialize.
    	if ((pathlist != null) && (pathlist.size() != 0) && (isInit == true)) {

    		if (albumUploadList != null) {
    			albumUploadList.clear();
    		}

			// A copy is queued, so the caller's list is not changed as items are removed.
			albumUploadList = new ArrayList<String>(pathlist);
			doPostUrlImageForAlbum(albumid, caption, listener);
    	}
	}

	/** アルバムに対してURLからアップロードを開始する
	 * @param albumid アップロード前に必要であれば取得したアルバムID
	 * @param caption 画像をつける場合のキャプション
	 * @param listener
	 */
	private void doPostUrlImageForAlbum(final String albumid, final String caption, final OnFacebookRequestListener listener) {
		// Posts the head URL. Unlike _doPostList, the callback starts the next item before
		// notifying and keeps going after an error. Example: with [u1, u2] where u1 fails, u1 is
		// removed, u2 is posted, then onError is called for u1, and later onResult or onError for
		// u2.
		if(albumUploadList.size() != 0) {
			String url = albumUploadList.get(0);
			doPostUrlImageForAlbum(albumid, url, caption, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					if (isInit == true) {
						albumUploadList.remove(0);
						
						if (albumUploadList.size() > 0) {
							doPostUrlImageForAlbum(albumid, caption, listener);
						}
						
						if (listener != null) {
							if (response.getError() == null) {
								listener.onResult(response);
							} else {
								listener.onError(response.getError());
							}
						}
					}
				}});
		}
	}

	
	/** アルバムに画像をアップロードするシーケンス
	 * @param albumid アルバムID
	 * @param url 画像のURL
	 * @param caption 画像説明
	 * @param listener レスポンスリスナー
	 * @return Facebookコネクトに成功すればtrue
	 */
	private boolean doPostUrlImageForAlbum(String albumid, final String url, final String caption, GraphRequest.Callback listener) {
		boolean bOk = false;

		// A null or empty url sends nothing, returns false, and no callback runs.
		if ((url != null) && (url.length() != 0)) {
			Bundle params = new Bundle();
			// The URL string is sent as "url" to "<albumid>/photos" ("source" is for file data).
			params.putString("url", url);
			if (caption != null) {
				params.putString("caption", caption);
			}
			
			AccessToken at = AccessToken.getCurrentAccessToken();
			// Posting to "<albumid>/photos" places the photo in that album rather than the user's
			// default photos.
			GraphRequest request = new GraphRequest(
						at,
		                    albumid + "/photos",
		                    params,
		                    HttpMethod.POST,
		                    listener);

			try {
				request.executeAsync();
				bOk = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return bOk;
	}


	/** アルバムの作成済みIDを取得する
	 * @param listener レスポンスリスナー
	 * @return 成功した場合にtrue
	 */
	public boolean doGetAlbumID(final OnFacebookRequestListener listener) {
		boolean b = false;

		// Needs a listener and a current token; otherwise nothing is sent and false is returned.
		if ((listener != null) && (isSessionOpened() == true)) {
			
			AccessToken at = AccessToken.getCurrentAccessToken();
			GraphRequest request = new GraphRequest(
									at,
						   			"me/albums",
						   			null,
						   			HttpMethod.GET,
						   			new GraphRequest.Callback() {
						                public void onCompleted(GraphResponse response) {
						                	if ((response != null) && (response.getError() != null)) {
						                		listener.onError(response.getError());
						                	} else if ((response != null) && (response.getJSONObject() != null)) {
						                		JSONObject jsn = response.getJSONObject();
						                			
						                		// JSONパースしてIDを抜き出す
						                		JSONArray jArray = null;
						                		try {
						                			jArray = jsn.getJSONArray("data");
						                		} catch (JSONException e) {
						                			e.printStackTrace();
						                		}
						                		
						                		String retId = null;
						                		if (jArray != null) {
						                			// Every entry is scanned, so when several albums
						                			// share the name the last match wins; an entry
						                			// missing its name or id throws and is skipped.
						                			for (int i = 0; i < jArray.length(); i++) {
						                				try {
						                					String name = jArray.getJSONObject(i).getString("name");
						                					String id = jArray.getJSONObject(i).getString("id");
						                					if (mAlbumName.equals(name)) {
						                						retId = id;
						                					}
						                				} catch (JSONException e) {
						                					e.printStackTrace();
						                				}
						                			}
						                		}
						                		
						                		// retId stays null when no album matches or "data"
						                		// is missing, which setUpAlbumID takes as the cue to
						                		// create the album.
						                		listener.onResult(retId);
						                		
						                	} else {
						                		// No response or no JSON body gives "", which
						                		// setUpAlbumID also treats as not found.
						                		listener.onResult("");
						                	}
						                }
						            });
			
			try {
				request.executeAsync();
				b = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
        return b;
	}
	
	/** ユーザ名を取得する
	 * @param listener レスポンスリスナー
	 * @return 成功した場合にtrue
	 */
	public boolean doGetUserName(final OnFacebookRequestListener listener) {
		boolean b = false;

		// Needs a listener and a current token; otherwise nothing is sent and false is returned.
		if ((listener != null) && (isSessionOpened() == true)) {

			Bundle params = new Bundle();
			// Asks the "me" node for its name field only.
			params.putString("fields", "name");

			AccessToken at = AccessToken.getCurrentAccessToken(); 
			GraphRequest request = new GraphRequest(
					at,
		   			"me",
		   			params,
		   			HttpMethod.GET,
		   			new GraphRequest.Callback() {
		                public void onCompleted(GraphResponse response) {
		                	if ((response!= null) && (response.getError() != null)) {
		                		listener.onError(response.getError());
		                	} else if ((response != null) && (response.getJSONObject() != null)) {
		                		JSONObject jsn = response.getJSONObject();
		                			
		                		// JSONパースしてユーザ名を抜き出す
		                		String name = null;
		                		try {
		                			name = jsn.getString("name");
		                		} catch (JSONException e) {
		                			e.printStackTrace();
		                		}
		                				                		
		                		// name is null when the response has no "name" field.
		                		listener.onResult(name);
		                	} else {
		                		listener.onResult("");
		                	}
		                	
		                }
		            });
			
			try {
				request.executeAsync();
				b = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		
        return b;
	}	
	
	

	/** パブリッシュ権限を持っているか
	 * @return 権限を所持している場合にtrue
	 */
	public boolean hasPublishPermission() {
		boolean bOk;
		
		AccessToken at = AccessToken.getCurrentAccessToken();
		// True only with a current token whose permissions include the first publish permission.
		if ((at != null) && at.getPermissions().contains(PUBLISH_PERMISSIONS.get(0))) {
			bOk = true;
		} else {
			bOk = false;
		}
		
		return bOk;
	}
	
	/** パブリッシュパーミッションを持っているか
	 * @return 権限を所持している場合にtrue
	 */
	public boolean hasPublishStreamPermission() {
		return hasPublishPermission();
	}

	/** すべての権限を持っているか
	 * @return 権限を所持している場合にtrue
	 */
	public boolean hasAllPermissions() {
		// Both the publish and the read list must be fully granted; with no current token both
		// checks give false.
		boolean ret = hasAllPublishPermission();
		if (!ret) return false;
		ret = hasAllReadPermission();
		if (!ret) return false;
    	return true; /// 全権限持っている
	}

	/** すべてのパブリッシュ権限を持っているか
	 * @return 権限を所持している場合にtrue
	 */
	public boolean hasAllPublishPermission() {
		 AccessToken at = AccessToken.getCurrentAccessToken();
         // With no token, or no permission set, the answer is false rather than an empty match.
         if ((at != null) && (at.getPermissions() != null)) {
             for (String perm : PUBLISH_PERMISSIONS) {
                 if (!at.getPermissions().contains(perm)) {
                     return false; ///  ひとつでも持っていないならば false
                 }
             }
             return true; /// 必要な権限全て持っている
         }
         return false;
     }

	/** すべてのリード権限を持っているか
	 * @return 権限を所持している場合にtrue
	 */
	public boolean hasAllReadPermission() {
		 AccessToken at = AccessToken.getCurrentAccessToken();
		 // With no token, or no permission set, the answer is false, which makes execLogin start
		 // the login screen.
		 if ((at != null) && (at.getPermissions() != null)) {
			 for (String perm : READ_PERMISSIONS) {
				 if (!at.getPermissions().contains(perm)) {
					 return false; ///  ひとつでも持っていないならば false
				 }
			 }
			 return true; /// 必要な権限全て持っている
		 }
		 return false;
     }
     
	public boolean isPermissing() { return isPermissing; }
    
    /**
     * Facebookの権限取得用Activityを起動
     */
	public void startPermissionActivity(Activity activity, int requestCode) {
		// The isPermissing guard stops a second launch; endPermission must be called when the
		// activity returns so that another can start.
		if (activity != null && !isPermissing) {
			isPermissing = true;
	       	Intent intent = new Intent(activity, ExrFacebookPermissionActivity.class);
	       	activity.startActivityForResult(intent, requestCode);
		}
	}
	
	
	/**
     * パブリッシュのパーミッションリクエスト
     * ポストに必要な権限
     */
    public void startPublishPermissions(Activity activity) {
        if (!hasPublishPermission()) {
        	LoginManager lm = LoginManager.getInstance();
        	// Posts made under these permissions default to public visibility.
        	lm.setDefaultAudience(DefaultAudience.EVERYONE);
			lm.logInWithPublishPermissions(activity, PUBLISH_PERMISSIONS);
        }
    }
	
    public void startReadPermissions(Activity activity) {
        // The read login screen is opened only when a read permission is missing.
        if (!hasAllReadPermission()) {
        	LoginManager lm = LoginManager.getInstance();
			lm.logInWithReadPermissions(activity, READ_PERMISSIONS);
        }
    }
    
    public void endPermission() { isPermissing = false; }
    
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    	// Every result is passed to the SDK so the login callback registered in initialize
    	// receives it; the method always returns false.
    	callbackManager.onActivityResult(requestCode, resultCode, data);
    	return false;
    }
    
	public void onStart() {
	}
	public void onStop() {
	}
	public void onSaveInstanceState(Bundle outState) {
	}
    
	
	/**
	 * セッション状態確認(オープンしているならtrue)
	 */
    public boolean isSessionOpened() {
    	// Open means only that the SDK holds a current access token; isLoginFailed is its exact
    	// opposite.
    	AccessToken at = AccessToken.getCurrentAccessToken();
    	return (at != null);
    }
    
	public boolean isLoginFailed() {
		AccessToken at = AccessToken.getCurrentAccessToken();
		return (at == null);
	}
	
    
    /**
     * Facebook名の取得と保存を行う
     */
    public void execGetFacebookName() {
    	// Fetches the name and stores it in the private preferences; errors are dropped, a
    	// response without a body stores "" and one without a name field stores null.
    	doGetUserName(new OnFacebookRequestListener() {

			@Override
			public void onResult(String name) {
				// ユーザ名を取得して保存するだけのシーケンス
				saveUserNamePref(name);
			}
			
			@Override
			public void onResult(GraphResponse response) {
			}
			
			@Override
			public void onError(FacebookRequestError error) {
			}
    		
    	});
    }
}
