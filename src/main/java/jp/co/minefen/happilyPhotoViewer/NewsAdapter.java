/*
 * Binds NewsItem rows to a list and reuses convertView. Each bind sets the title, formatted date
 * and body, and shows a link button only when the item has a non-empty URL; the button opens that
 * URL with an ACTION_VIEW intent.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * お知らせ一覧のアダプタ。URLのあるお知らせはボタンでブラウザを開く
 */
public class NewsAdapter extends ArrayAdapter<NewsItem> {

	private int mLayout;

	public NewsAdapter(Context context, int layout, ArrayList<NewsItem> list) {
		super(context, layout, list);
		mLayout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
		final NewsItem item = getItem(position);
		((TextView) view.findViewById(R.id.newsTitle)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.newsDate)).setText(Utility.dateToDateString(item.getDate()));
		((TextView) view.findViewById(R.id.newsText)).setText(item.getText());
		View urlButton = view.findViewById(R.id.newsUrlButton);
		boolean hasUrl = item.getUrl() != null && item.getUrl().length() > 0;
		// Visibility is set in both directions because a recycled row may still carry the previous
		// item's state.
		urlButton.setVisibility(hasUrl ? View.VISIBLE : View.GONE);
		// Replaced on every bind so the listener points at this position's item, not at the one
		// the row was first built for.
		urlButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl())));
			}
		});
		return view;
	}
}
