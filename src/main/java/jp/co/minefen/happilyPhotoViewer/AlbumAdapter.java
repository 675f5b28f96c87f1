/*
 * Feeds AlbumItem rows to a ListView: each row is inflated from the layout given at construction,
 * and the row's image, progress and three text views are handed, together with the item's fields,
 * to a new ImageSet task that is started at once.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * アルバム一覧のアダプタ。サムネイルはImageSetが読み込む
 */
public class AlbumAdapter extends ArrayAdapter<AlbumItem> {

	private int mLayout;

	public AlbumAdapter(Context context, int layout, ArrayList<AlbumItem> list) {
		super(context, layout, list);
		mLayout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not used, so each call starts
		// its own ImageSet on new views.
		View view = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
		AlbumItem item = getItem(position);
		new ImageSet((ImageView) view.findViewById(R.id.ImageView),
				(ProgressBar) view.findViewById(R.id.progressBar),
				(TextView) view.findViewById(R.id.albumDate),
				(TextView) view.findViewById(R.id.albumPhotoNum),
				(TextView) view.findViewById(R.id.albumKbn),
				item, item.getThumbUrl(), item.getId(), item.getKbnName(), item.getDateStr(),
				item.getBoughtNum(), item.getShopName(), getContext()).execute();
		return view;
	}
}
