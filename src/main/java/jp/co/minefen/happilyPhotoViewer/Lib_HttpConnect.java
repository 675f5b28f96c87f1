/*
 * Sends one blocking HTTP GET or POST with Apache DefaultHttpClient and returns the response body
 * decoded as UTF-8. Before sending, each call extends the client's default user agent through
 * Utility.makeUAString and sets the timeouts. Any status other than 200, and any exception, gives
 * null, so callers treat null as failure.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Lib_HttpConnect  {

	private final String	TAG		= "Lib_HttpConnect";
	Context mContext;
	
	//*-- constructer --*//
	public Lib_HttpConnect(Context context){
		mContext = context;
	}
 
	//*-- Public function --*//
	public String doGet(String url){
		String ret = null;
		try {
			//メソッドのインスタンスを作成
			HttpGet method = new HttpGet(url);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams httpParams = client.getParams();
			// UserAgent
			String ua = httpParams.getParameter(CoreProtocolPNames.USER_AGENT).toString();
			ua = Utility.makeUAString(mContext, ua);
			httpParams.setParameter(CoreProtocolPNames.USER_AGENT, ua);
			// タイムアウトの設定
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			// GET waits up to 10000 ms to connect but only 1000 ms between reads, so a server that
			// pauses longer than a second makes doGet return null; doPost uses 10000 ms for both.
			int timeoutSocket = 1000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			// Connection Keep-Aliveの設定
			method.setHeader("Connection", "Keep-Alive");
			
			//アクセスメソッドの実行
			HttpResponse response = client.execute(method);
			
			//データの取得
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				// Throwing sends a non-200 reply to the same catch path, leaving ret null.
				throw( new Exception(""));
			}
			ret = EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		catch(Exception e){
		}
		return ret;
	}
	public String doPost(String url, String params){
		// status stays -1 in the failure log when the error comes before any response.
		int status = -1;
		String ret = null;
		try {
			
			OutLog.LOG_D(TAG, "doPost	= "+url);
			OutLog.LOG_D(TAG, "doPost::params	= "+params);
			
			//メソッドのインスタンスを作成
			HttpPost method = new HttpPost(url);
			
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams httpParams = client.getParams();
			// UserAgent
			String ua = httpParams.getParameter(CoreProtocolPNames.USER_AGENT).toString();
			ua = Utility.makeUAString(mContext, ua);
			httpParams.setParameter(CoreProtocolPNames.USER_AGENT, ua);
			// タイムアウトの設定
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			
			//リクエストパラメータをセット
			StringEntity paramEntity = new StringEntity(params, "UTF-8");
			// The body is sent as one form-encoded entity of known length, so params must already
			// be encoded key=value pairs joined by &.
			paramEntity.setChunked(false);
			paramEntity.setContentType("application/x-www-form-urlencoded");
			method.setEntity(paramEntity);
			//アクセスメソッドの実行
			HttpResponse response = client.execute(method);
			
			status = response.getStatusLine().getStatusCode();
			
			if(status != HttpStatus.SC_OK){
				throw( new Exception(""));
			}
			
			//データの取得
			ret = EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		catch(Exception e){
			OutLog.LOG_D(TAG, e.toString());
			OutLog.LOG_D(TAG, "status = "+status);
		}
		return ret;
	}

}
