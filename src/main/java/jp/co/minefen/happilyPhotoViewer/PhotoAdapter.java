/*
 * Binds PhotoItem thumbnails into a grid using the view-holder pattern. A Bitmap already in
 * ImageCache is shown at once; otherwise a ThumbTask downloads it off the UI thread, stores it in
 * the cache and shows it only if the cell still belongs to that URL. Each bind also sets the
 * cell's frame from the item's selection flag.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;

/**
 * 写真グリッドのアダプタ。選択中はframe4、未選択はframe2の枠
 */
public class PhotoAdapter extends ArrayAdapter<PhotoItem> {

	private int mLayout;

	public PhotoAdapter(Context context, int layout, ArrayList<PhotoItem> list) {
		super(context, layout, list);
		mLayout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.image);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.imageProgressBar);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		PhotoItem item = getItem(position);
		// Set on every bind because recycled cells keep the last background.
		view.findViewById(R.id.photoFrame).setBackgroundResource(item.getSelect() ? R.drawable.frame4 : R.drawable.frame2);

		String url = item.getThumbUrl();
		// The URL tag records which photo the cell currently shows, and ThumbTask compares against
		// it before drawing.
		holder.imageView.setTag(url);
		Bitmap bmp = ImageCache.getImage(url);
		if (bmp != null) {
			holder.imageView.setImageBitmap(bmp);
			holder.progressBar.setVisibility(View.GONE);
		} else {
			holder.imageView.setImageBitmap(null);
			holder.progressBar.setVisibility(View.VISIBLE);
			new ThumbTask(holder, url).execute();
		}
		return view;
	}

	/** サムネイルを読み込み、ImageCacheへ入れて表示する */
	private static class ThumbTask extends AsyncTask<Void, Void, Bitmap> {
		private ViewHolder mHolder;
		private String mUrl;

		ThumbTask(ViewHolder holder, String url) {
			mHolder = holder;
			mUrl = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bmp = Utility.downloadImage(mUrl);
			// Failed downloads are not cached, so the next bind of that cell tries again; a null
			// result still clears the image and hides the spinner.
			if (bmp != null) {
				ImageCache.setImage(mUrl, bmp);
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			// 再利用されたViewには別の写真が入っている
			if (mUrl.equals(mHolder.imageView.getTag())) {
				mHolder.imageView.setImageBitmap(bmp);
				mHolder.progressBar.setVisibility(View.GONE);
			}
		}
	}
}
