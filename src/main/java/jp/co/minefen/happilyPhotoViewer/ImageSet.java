/*
 * Fills one album row. onPreExecute writes the date, shop name and kind/count text on the UI
 * thread. doInBackground reuses the item's thumbnail, or else downloads the image, scales it by
 * 0.5 and stores it in ImageCache under the thumbnail id. onPostExecute saves the bitmap on the
 * item, shows it and hides the progress bar.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class ImageSet extends AsyncTask<Void, Void, Bitmap> {
	
	private ImageView mImageView;
	private ProgressBar mProgressBar;
	private TextView mDateView;
	private TextView mNumView;
	private TextView mKbnView;
	private String mImageUrl;
	private int mThumbnailID;
	private String mKbnName;
	private String mDate;
	private int mBoughtNum;
	private String mShopName;
	private Context mContext;
	private AlbumItem mItem;
	
	public ImageSet(ImageView imageView, ProgressBar progressBar, TextView dateView, TextView numView, TextView kbnView,
			AlbumItem item , String imageUrl, int thumnailID, String kbnName, String date , int boughtNum, String shopName, Context context) {
		mImageView = imageView;
		mProgressBar = progressBar;
		mDateView = dateView;
		mNumView = numView;
		mKbnView = kbnView;
		mImageUrl = imageUrl;
		mThumbnailID = thumnailID;
		mKbnName = kbnName;
		mDate = date;
		mBoughtNum = boughtNum;
		mShopName = shopName;
		mContext = context;
		mItem = item;
	}
	@Override
	protected void onPreExecute() {
		mDateView.setText(Utility.dateToDateString(Utility.toDate(mDate)));
		// The count view shows the shop name, not the count.
		mNumView.setText(mShopName);
		// Example: kind "A" and 3 bought gives "A/3枚".
		mKbnView.setText(mKbnName + "/" + String.valueOf(mBoughtNum) + "枚");
		
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bmp = null;
		//キャッシュに無い場合URLから取得
		bmp = mItem.getThumBitmap();
		if (bmp == null) {
			Bitmap bmppre = Utility.downloadImage(mImageUrl);
			// Scale factor 0.5; the result is cached under the id as text, so id 42 becomes key
			// "42".
			bmp = Utility.halfSizeBitmap(mContext, bmppre, 0.5f);
			ImageCache.setImage(String.valueOf(mThumbnailID), bmp);
		}
		
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		// Keeping it on the item lets a later bind of the same row skip the download.
		mItem.setThumBitmap(bmp);
		mImageView.setImageBitmap(bmp);
		mProgressBar.setVisibility(View.INVISIBLE);
		mImageView.setVisibility(View.VISIBLE);
	}
}
