/*
 * Shows the sign-in page given as the intent's data URI in a WebView and watches every navigation
 * for the callback URL. On a match it returns that URI as the result data and closes. A progress
 * view is shown when a page starts and hidden when a page finishes.
 */
package jp.co.minefen.happilyPhotoViewer.sns.twitter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.minefen.happilyPhotoViewer.R;

/**
 * ツイッター認証ページを表示するWebView画面<p>
 * コールバックURL(ExrTwitter.CALL_BACK_URL)へ移った時、そのURIをdataにRESULT_OKで返す。
 * 戻るキーや読み込み失敗はRESULT_CANCELED
 */
public class ExrTwitterOAuthWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_twitter_oauth_activity);

        final View progress = findViewById(R.id.layout_twitter_oauth_webview_progress);
        WebView webView = (WebView) findViewById(R.id.layout_twitter_oauth_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the callback URL itself.
                return finishIfCallback(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Also checked here because shouldOverrideUrlLoading is not called for every load,
                // such as the one started by loadUrl.
                if (!finishIfCallback(url)) {
                    progress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // getData must be non-null; otherwise this throws before any page loads.
        webView.loadUrl(getIntent().getData().toString());
    }

    private boolean finishIfCallback(String url) {
        // A prefix match, so any query parameters on the callback stay in the returned URI.
        if (url != null && url.startsWith(ExrTwitter.CALL_BACK_URL)) {
            setResult(RESULT_OK, new Intent().setData(Uri.parse(url)));
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
