/*
 * Downloads a list of URLs one at a time into a named folder under the public Pictures directory,
 * showing a horizontal progress dialog that counts finished items and ending with a toast of the
 * result text. URLs and save names are paired by index, so the name list must be at least as long
 * as the URL list. Each item gets a new HTTP client carrying a custom user agent and a connection
 * timeout; only a 200 response is written to disk and then passed to Utility.setGallery. Any
 * failed item turns the final text into the error text followed by the collected details.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class HttpDownloadTask extends AsyncTask<Void, Integer ,String>{
	
	private final static String TAG = "HttpDownloadTask"; 
	private Activity mActivity;
	
	private ProgressDialog mProgressDialog;
	private ProgressBar mProgressBar;
	
	private List<String> mList;
	private List<String> mNameList;
	
	private ArrayList<PhotoItem> mPhotoList;
	
	//コンストラクタ
	//String Url と保存ファイル名より起動
	public HttpDownloadTask(Activity activity, String url ,String imgName){
		mActivity = activity;
		
		mList = new ArrayList<String>();
		mList.add(url);
		mNameList = new ArrayList<String>();
		mNameList.add(imgName);
	}
	
	//List<String> Url より起動(保存ファイル名はURLの最後の部分)
	public HttpDownloadTask(Activity activity, List<String> urlList){
		mActivity = activity;
		mList = urlList;
		mNameList = new ArrayList<String>();
		for(String url : urlList){
			mNameList.add(url.substring(url.lastIndexOf('/') + 1));
		}
	}
	
	//List<String> Url , List<String> 保存ファイル名より起動
	public HttpDownloadTask(Activity activity, List<String> urlList ,List<String> imgName){
		mActivity  = activity;
		mList = urlList;
		// Both lists are kept as passed, not copied, and are read by index in doInBackground.
		mNameList = imgName;
	}
	
	//進捗ダイアログを表示する
	protected void onPreExecute(){
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle(mActivity.getString(R.string.http_download_dialog_title));
		mProgressDialog.setMessage(mActivity.getString(R.string.http_download_dialog_message));
		mProgressDialog.setCancelable(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		//初期化
		mProgressDialog.setProgress(0);
		// One step per URL; failed items also advance the bar.
		mProgressDialog.setMax(mList.size());
		mProgressDialog.show();
	}
	
	//バックグランド実行
	@Override
	protected String doInBackground(Void... Params) {
		File saveFile = null;
		// Starts as the error text. A successful item replaces it with the OK text, and each
		// failure adds its detail to errors, which puts the error text back at the end.
		String message = mActivity.getString(R.string.http_download_result_message_error);
		String errors = "";
		
		//保存

		File savePicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		
		for(int lp = 0 ; lp < mList.size() ; lp++){
			try {
				URI url = new URI(mList.get(lp));
				String filename = mNameList.get(lp);
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpParams httpParams = httpclient.getParams();
				
				//ユーザーエーゼットセット
				String baseUA = httpParams.getParameter(CoreProtocolPNames.USER_AGENT).toString();
				String ua = Utility.makeUAString(mActivity.getApplicationContext(), baseUA);
				httpParams.setParameter(CoreProtocolPNames.USER_AGENT, ua);
				//コネクションタイムファウト
				httpParams.setParameter("http.connection.timeout", 1500);
				
				HttpResponse res = httpclient.execute(httpGet);
				int resCd = res.getStatusLine().getStatusCode();
				
				//1XX情報 2XX成功 3XXリダイレクション 4XXクライアントエラー 5XXサーバーエラー
				//contentに行く
				if(resCd == HttpStatus.SC_OK){
					// Save folder is Pictures/<save_dir_name>, created on first use.
					File dir = new File(savePicDir, mActivity.getString(R.string.save_dir_name));
					if(!dir.exists()) {
						if(!dir.mkdirs()) {
							OutLog.LOG_E(TAG, "Directory not created");
							message = mActivity.getString(R.string.http_download_error_message_write);
							// Ends the whole loop: the rest of the items are skipped, and this one
							// gets no progress update.
							break;
						}
					}
					//保存ファイルを作成
					saveFile = new File(dir , filename);
					OutLog.LOG_D(TAG, String.valueOf(saveFile));
					//保存ストリーム
					InputStream input = res.getEntity().getContent();
					BufferedInputStream bInput = new BufferedInputStream(input , 10240);
					// false means an existing file with the same name is overwritten.
					FileOutputStream fout = new FileOutputStream(saveFile , false);
					BufferedOutputStream bfout = new BufferedOutputStream(fout , 10240);
					
					Utility utl = new Utility();
					
					//書き込み処理...
					int rByte;
					byte buf[] = new byte[10240];
					// Copies in 10 KB chunks until read reports end of stream with -1.
					while(true){
						//データ読み込み
						rByte = bInput.read(buf);
						if(-1 == rByte){
							break;
						}
						
						//データ書き込み
						bfout.write(buf , 0 , rByte);
					}
					//ストリーム解放
					bfout.flush();
					bfout.close();
					bInput.close();
					utl.setGallery(mActivity, saveFile);
					message = mActivity.getString(R.string.http_download_result_message_ok);
				}else{
					//body部無し
					//Resposne CodeErrorを出力する
					errors += "\nレスポンスコード" + resCd;
				}
			} catch (URISyntaxException e) {
				// The exception text is appended to errors, and the loop moves on to the next
				// item.
				errors += e;
				e.printStackTrace();
			} catch (IOException e) {
				errors += e;
				e.printStackTrace();
			}
			// Sent after every item, success or failure, so the dialog reaches its max unless the
			// loop broke.
			publishProgress(lp + 1);//ProgressBar更新(済んだ件数)
		}

		// Example: three URLs where the second returns 404 end as the error text plus
		// "\nレスポンスコード404", even though the other two were saved.
		if(errors.length() > 0){
			message = mActivity.getString(R.string.http_download_result_message_error) + errors;
		}
		return message;
	}
	
	//doInBackground内部からの呼び出し
	protected void onProgressUpdate(Integer... val){
		// Runs on the UI thread with the number of finished items.
		mProgressDialog.setProgress(val[0]);
	}
	
	//onProgressUpdateの後に実行
	protected void onPostExecute(String Value){
		// Runs on the UI thread once doInBackground has returned its text.
		mProgressDialog.dismiss();
		Toast.makeText(mActivity, Value, Toast.LENGTH_LONG).show();
	}
}
