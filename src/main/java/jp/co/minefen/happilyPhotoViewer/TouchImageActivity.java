/*
 * Pages through full-size photos with a ViewPager built over the LIST URLs, starting at POS and
 * showing a page counter. LIST and NAME are parallel lists read by the same index. Save downloads
 * the current page's URL under the name at that index through HttpDownloadTask, and Share passes
 * the current URL to SharePhotoActivity. Saving first goes through FileUtils.checkBeforeSave; when
 * that returns false, it runs only from onRequestPermissionsResult once REQUEST_SAVE is granted.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.minefen.happilyPhotoViewer.utils.FileUtils;

/**
 * 写真ビューア。LISTのPOS番目から表示し、左右にめくって他の写真へ移る。
 * 表示中の写真をNAMEの名前で保存、または共有画面へ渡す
 */
public class TouchImageActivity extends Activity {

	/**
	 * Request code that ties the storage permission prompt to onRequestPermissionsResult.
	 */
	private static final int REQUEST_SAVE = 1021;

	private ViewPager mPager;
	private TextView mPageView;
	private ArrayList<String> mImageList;
	private ArrayList<String> mNameList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.i_viewpager);

		Intent i = getIntent();
		mImageList = i.getStringArrayListExtra("LIST");
		mNameList = i.getStringArrayListExtra("NAME");

		mPageView = (TextView) findViewById(R.id.tv_page);
		mPager = (ViewPager) findViewById(R.id.viewPager);
		mPager.setAdapter(new ImagePagerAdapter());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		int pos = i.getIntExtra("POS", 0);
		mPager.setCurrentItem(pos);
		// Called directly because onPageSelected does not fire for the page the pager already
		// shows, such as POS 0.
		showPage(pos);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (FileUtils.checkBeforeSave(TouchImageActivity.this, REQUEST_SAVE)) {
					savePhoto();
				}
			}
		});
		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(getApplication(), SharePhotoActivity.class);
				it.putExtra("URL", mImageList.get(mPager.getCurrentItem()));
				startActivity(it);
			}
		});
	}

	private void showPage(int position) {
		// Page indexes are 0-based, so position 2 of a 5-item list shows "3／5".
		mPageView.setText((position + 1) + "／" + mImageList.size());
	}

	private void savePhoto() {
		// Reads the current page at the moment saving runs, which after a permission prompt is the
		// page shown then.
		int pos = mPager.getCurrentItem();
		new HttpDownloadTask(this, mImageList.get(pos), mNameList.get(pos)).execute();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_SAVE) {
			// Only the first grant result is checked.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				savePhoto();
			} else {
				Toast.makeText(this, "保存するには設定アプリのストレージ権限が必要です。", Toast.LENGTH_LONG).show();
			}
		}
	}

	/** 一枚ごとのページ。画像は表示時に読み込む */
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each time a page is created, its own download starts with no caching; a failed
			// download leaves the image empty and still hides the spinner.
			View page = LayoutInflater.from(TouchImageActivity.this).inflate(R.layout.i_viewimage, container, false);
			final ImageView image = (ImageView) page.findViewById(R.id.image);
			final ProgressBar progress = (ProgressBar) page.findViewById(R.id.imageProgressBar);
			final String url = mImageList.get(position);
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return Utility.downloadImage(url);
				}

				@Override
				protected void onPostExecute(Bitmap bmp) {
					image.setImageBitmap(bmp);
					progress.setVisibility(View.GONE);
				}
			}.execute();
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is the key object returned by instantiateItem, so an identity
			// check is enough.
			return view == object;
		}
	}
}
