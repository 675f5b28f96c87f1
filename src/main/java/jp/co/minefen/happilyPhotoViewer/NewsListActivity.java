/*
 * Shows all news entries. onCreate starts a Lib_News request with the logged-in member's ID and
 * password from the Utility application object. newsResult is called back with the outcome and
 * either fills the list with a NewsAdapter or shows a toast.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

/**
 *
 * お知らせ一覧画面
 *
 */
public class NewsListActivity extends Activity {

	private Lib_News mNews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_all);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Utility m = (Utility) getApplication();
		mNews = new Lib_News(this);
		// getUid and getPass stay empty until Utility.restoreHappily has run after a login.
		mNews.setPostParam(m.getUid(), m.getPass(), "YOUR_API_KEY", Utility.URL_ROOT + "newslist/");
		mNews.startRequest();
	}

	/**
	 * Lib_Newsからの取得結果
	 * @param result 1:成功 2:失敗 3:エラー
	 */
	public void newsResult(int result) {
		if (result == Lib_News.RESULT_OK) {
			ListView list = (ListView) findViewById(R.id.newsView2);
			// mNews must be the instance that produced this result; getNewsList is read only after
			// RESULT_OK.
			list.setAdapter(new NewsAdapter(this, R.layout.news_all_row, mNews.getNewsList()));
		} else if (result == Lib_News.RESULT_FAILED) {
			Toast.makeText(this, "お知らせを取得できませんでした。", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.gallery_photo_result_error), Toast.LENGTH_LONG).show();
		}
	}
}
