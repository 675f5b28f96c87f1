package jp.co.minefen.happilyPhotoViewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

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
		mNews.setPostParam(m.getUid(), m.getPass(), "YOUR_API_KEY", Utility.URL_ROOT + "newslist/");
		mNews.startRequest();
	}

	/**
	 * Lib_Newsからの取得結果(成功時のみ呼ばれる)
	 */
	public void newsResult(int result) {
		if (result == Lib_News.RESULT_OK) {
			ListView list = (ListView) findViewById(R.id.newsView2);
			list.setAdapter(new NewsAdapter(this, R.layout.news_all_row, mNews.getNewsList()));
		}
	}
}
