/*
 * Shows the album list. onCreate wires the list and buttons and starts Lib_Album with the member's
 * credentials. albumResult is called back with the outcome, installs an AlbumAdapter over the
 * fetched albums and shows the newest news entry. Tapping an album opens GalleryActivity with the
 * album id, its list position and its formatted date.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 *
 * アルバム一覧(トップ)画面
 *
 */
public class TopActivity extends Activity {

	private Lib_Album mAlbum;
	private ListView mListView;
	private ArrayList<AlbumItem> mAlbumList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myphoto);

		mListView = (ListView) findViewById(R.id.myphotolist);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mAlbumList is set in albumResult together with the adapter, so rows exist to tap
				// only after a successful result.
				AlbumItem item = mAlbumList.get(position);
				Intent i = new Intent(getApplication(), GalleryActivity.class);
				i.putExtra("SID", item.getId());
				i.putExtra("POS", position);
				i.putExtra("DATE", Utility.dateToDateString(item.getDate()));
				startActivity(i);
			}
		});
		findViewById(R.id.btn_news).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplication(), NewsListActivity.class));
			}
		});
		findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplication(), SettingActivity.class));
			}
		});

		Utility m = (Utility) getApplication();
		mAlbum = new Lib_Album(this);
		// Unlike the news request, the root URL is passed with no path added.
		mAlbum.setPostParam(m.getUid(), m.getPass(), "YOUR_API_KEY", Utility.URL_ROOT);
		mAlbum.startRequest();
	}

	/**
	 * Lib_Albumからの取得結果
	 * @param result 1:成功 2:失敗 3:エラー
	 */
	public void albumResult(int result) {
		if (result == Lib_Album.RESULT_FAILED) {
			Toast.makeText(this, "アルバム一覧を取得できませんでした。", Toast.LENGTH_LONG).show();
			return;
		} else if (result != Lib_Album.RESULT_OK) {
			Toast.makeText(this, getString(R.string.gallery_photo_result_error), Toast.LENGTH_LONG).show();
			return;
		}
		mAlbumList = mAlbum.getAlbumList();
		mListView.setAdapter(new AlbumAdapter(this, R.layout.album_row, mAlbumList));

		// 最新のお知らせを表示
		NewsItem newest = null;
		for (NewsItem n : mAlbum.getNewsList()) {
			// An entry with a null date never wins a comparison, so a first entry whose date is
			// null is never replaced.
			if (newest == null || (n.getDate() != null && newest.getDate() != null && n.getDate().after(newest.getDate()))) {
				newest = n;
			}
		}
		// An empty news list leaves the news views unchanged.
		if (newest != null) {
			((TextView) findViewById(R.id.newsTitle)).setText(newest.getTitle());
			((TextView) findViewById(R.id.newsDate)).setText(Utility.dateToDateString(newest.getDate()));
			((TextView) findViewById(R.id.newsText)).setText(newest.getText());
		}
	}
}
