/*
 * Process-wide map from key to a soft-referenced bitmap; the GC can reclaim a bitmap under memory
 * pressure while its key stays until removed or cleared.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {

	private static HashMap<String, SoftReference<Bitmap>> cache
	= new HashMap<String, SoftReference<Bitmap>>();
	
	public static Bitmap getImage(String urlString) {
		SoftReference<Bitmap> ref = cache.get(urlString);
		Bitmap bmp = null;
		
		if (ref != null) {
			// Null once the bitmap has been reclaimed.
			bmp = ref.get();
		}
		
		return bmp;
	}
	
	public static void setImage(String urlString, Bitmap bmp) {
		cache.put(urlString, new SoftReference<Bitmap>(bmp));
	}

	public static void clearCache() {
		cache.clear();
	}
	
	public static void removeCache(String urlString) {
		cache.remove(urlString);
	}

	
}
