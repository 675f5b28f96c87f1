/*
 * Checks in the background that each image URL has a disk-cache entry, downloading and caching any
 * that are missing, and returns the URLs that end up cached, in input order. The caller receives
 * this list in onPostExecute and uses each URL as the cache key when posting.
 */
package jp.co.minefen.happilyPhotoViewer.sns.facebook;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.co.minefen.happilyPhotoViewer.ExrImageCacheManager;
import jp.co.minefen.happilyPhotoViewer.Utility;

/**
 * 非同期タスクでの画像のキャッシュ処理を実装するクラス
 *
 */
class GetImageTask extends AsyncTask<Void, Void, ArrayList<String>> {
	
	private ArrayList<String> urlList = null;	// 画像URLのリスト
	
	/**
	 * コンストラクタ
	 * @param list URLのリスト
	 */
	public GetImageTask(ArrayList<String> list) {
		super();
		// Copies the list so later changes by the caller do not affect the background loop.
		urlList = new ArrayList<String>(list);
	}
	@Override
	protected ArrayList<String> doInBackground(Void... params) {
    	
		ArrayList<String> dcList = new ArrayList<String>();
    	for (String imageurl : urlList) {
    		try {            		
                // キャッシュの取得                    
        		String path = ExrImageCacheManager.getPathInDiskCache(imageurl);
        		
                if (path == null) {
                    // キャッシュがない場合はダウンロード
                    Bitmap bm = Utility.downloadImage(imageurl);

                    // ダウンロードした画像のディスクキャッシュ
                    if (ExrImageCacheManager.addBmptoDiskCache(imageurl, bm) == true) {
                    	// The path is looked up again only when caching succeeded; otherwise it
                    	// stays null and the URL is left out.
                    	path = ExrImageCacheManager.getPathInDiskCache(imageurl);
                    }
                }
                
                if (path != null) {
                    // The URL is returned rather than the path, since the disk cache is keyed by
                    // URL.
                    dcList.add(imageurl);
                }
        	} catch (Exception e) {
        		// A URL that throws is skipped and the rest are still processed.
        		e.printStackTrace();
        	}
    	}
    	
    	return dcList;
	}
}
