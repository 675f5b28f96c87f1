/*
 * Keeps decoded bitmaps in a process-wide LRU memory cache, sized to a third of the VM heap in
 * kilobytes, and keeps compressed bitmaps as files in a disk cache directory. initialize must run
 * before any disk method, because it sets mCacheDir, mContext and the byte budget mLgMaxFree, then
 * trims the folder with cleanOldDiskCache. Disk file names come from the key's hash plus the key's
 * extension, so add, get, URI and path lookups for one key all resolve to the same file. getImage
 * with isFileLoad falls back to a name search in the app's internal cache folder and stores the
 * result in memory.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.util.LruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * イメージキャッシュを管理するクラス
 * メモリーキャッシュとディスクキャッシュ
 */
public class ExrImageCacheManager {
	// ディスクにキャッシュするKB
	private static int KB1 = 1024;
	private static long MAX_CACHE_SIZE = 2 * KB1 * KB1;// 2M

	/**
	 * Null until initialize runs, so disk lookups before that fail inside createFilePath.
	 */
	private static File mCacheDir;
	/**
	 * Set by initialize and read by getThumbnailCachePath.
	 */
	private static Context mContext;
	
	/**
	 * ********************************************* 
	 * Memory Cache
	 * *********************************************
	 */
	// Get max available VM memory, exceeding this amount will throw an
	// OutOfMemory exception. Stored in kilobytes as LruCache takes an
	// int in its constructor.
	private static int maxMemory = (int) (Runtime.getRuntime().maxMemory() / KB1);
	
	// Use 1/3th of the available memory for this memory cache.
	private static int cacheSize = maxMemory / 3;
	
	// 二重初期化チェックのため
	private static Boolean isDestroy = false; // Activityから使用されている場合
	
	/** ******************************************
	 * ディスクキャッシュ
	 * *******************************************
	 */
	private static final String DISK_CACHE_SUBDIR = "thumb";
	/**
	 * Upper bound for mLgMaxFree: 1024 * 1024 * 32 = 33,554,432 bytes.
	 */
	private static final long DISKCACHE_SIZE = KB1 * KB1 * 32; // 32M
	private static final int IO_BUFFER_SIZE = KB1 * 512; // バッファリング
	/**
	 * Disk budget in bytes: the smaller of the volume's free space at initialize and
	 * DISKCACHE_SIZE; zero before initialize.
	 */
	private static long mLgMaxFree = 0;
	
	// A LruCache(Least Recently Used最小裁原則) object to store our thumbnails
	// App全体で使用する image cache.
	private static LruCache<String, SoftReference<Bitmap>> mcache//静的に生成
	= new LruCache<String, SoftReference<Bitmap>>(cacheSize) {
		// 登録時に数えたサイズ。後でBitmapがrecycleやGCで消えても同じ値を差し引く
		private final Map<SoftReference<Bitmap>, Integer> mSizes
				= Collections.synchronizedMap(new IdentityHashMap<SoftReference<Bitmap>, Integer>());

		// Override the sizeOf() method to compute the size of each thumbnail
		//変更したメソッドはインラインでオーバーライドする
		@Override
		protected int sizeOf(String key, SoftReference<Bitmap> bitmap) {
			// Returns kilobytes so it matches cacheSize, which is also in KB. A bitmap already
			// cleared or recycled when it is put counts as 0. Example: 100x100 ARGB_8888 gives 400
			// row bytes * 100 / 1024 = 39 KB.
			Integer size = mSizes.get(bitmap);
			// Sized once per reference, on first sight; the identity map keeps two distinct
			// references apart even when they hold the same bitmap.
			if (size == null) {
				Bitmap bmp = bitmap.get();
				size = (bmp != null && !bmp.isRecycled()) ? (bmp.getRowBytes()
						* bmp.getHeight() / KB1) : 0;
				mSizes.put(bitmap, size);
			}
			return size;
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, SoftReference<Bitmap> oldValue,
				SoftReference<Bitmap> newValue) {
			// LruCache subtracts the entry's size before calling this on eviction, remove or
			// replacement, so the recorded size is no longer needed and dropping it stops mSizes
			// from growing.
			mSizes.remove(oldValue);
		}
	};
	
	
	//Activityで1回だけ実行する
	//コンテキスト対応
	public static void initialize(Context context) {
		// Resets the flag so the manager can be initialized again after destroy.
		synchronized(isDestroy) {
			isDestroy = false;
		}
		mContext = context;
		
		// Uses the external cache when storage is mounted or not removable and the app has one,
		// otherwise the internal cache.
		File cacheDir = newDiskCacheDir(context, DISK_CACHE_SUBDIR);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		mCacheDir = cacheDir;
		// Example: 10 MB free gives a 10 MB budget, while 100 MB free is capped below at 32 MB.
		mLgMaxFree = mCacheDir.getFreeSpace();

		if (mLgMaxFree > DISKCACHE_SIZE) {
			mLgMaxFree = DISKCACHE_SIZE;
		}
		
		// subThreadで使うと良いかも
		cleanOldDiskCache();
	}

	/**
	 * 明示的な廃棄方法
	 * Activityで必要
	 */
	public static void destroy() {
		// Deletes the files only; the memory cache and mCacheDir are left as they are.
		clearDiskCache();
		
		synchronized(isDestroy) {
			isDestroy = true;
		}
	}

	// 処理なし
	public static void startSetUpAsyncThumbnailImageCache(ArrayList<?> array) {

	}


	public static Bitmap getImage(String urlString, boolean isFileLoad) {

		// An entry can exist while its bitmap is already reclaimed, so a non-null ref can still
		// yield null.
		SoftReference<Bitmap> ref = mcache.get(urlString);
		Bitmap bmp = null;
		
		if (ref != null) {
			bmp = ref.get();
		}
		
		if (isFileLoad) {
			if ( (bmp == null) || bmp.isRecycled() ) {
				// A null result is still cached as an empty reference sized 0, so the next call
				// searches the file again.
				bmp = loadThumbnailCache(urlString);
				setImage(urlString, bmp);
			}
		}
		
		return bmp;
	}

	//ファイルキャッシュのためイメージ読み込みはスレッド化する必要があるget
	public static Bitmap getImage(String urlString) {
		// Memory only; never touches disk.
		SoftReference<Bitmap> ref = mcache.get(urlString);
		Bitmap bmp = null;
		
		if (ref != null) {
			bmp = ref.get();
		}

		return bmp;
	}

	
	public static void setImage(String urlString, Bitmap bmp, boolean isFileSave) {
		// Memory only; replacing an existing key fires entryRemoved for the old reference.
		mcache.put(urlString, new SoftReference<Bitmap>(bmp));
	}

	//同期化する
	public static synchronized void setImage(String urlString, Bitmap bmp) {
		mcache.put(urlString, new SoftReference<Bitmap>(bmp));
	}

	public static void clearCache() {

	}

	//1枚だけのキャッシュを外す
	public static void removeCache(String urlString) {
		mcache.remove(urlString);
	}


	// */|\ などの"/"に変換するHashValue
	private static String getKeyHashString(String key) {
		// Turns any key into decimal digits so characters such as '/' never reach the file name;
		// keys with equal hashCode share one file.
		return String.valueOf(Math.abs(key.hashCode()));
	}

	// Fileパスを作成
	private static String createFilePath(File cacheDir, String key) {
		String ext = "";
		int i = key.lastIndexOf(".");
		if (i != -1) {
			ext = key.substring(i);
		}
		return cacheDir.getAbsolutePath() + File.separator
				+ getKeyHashString(key) + ext;
	}

	public static File newDiskCacheDir(Context context, String uniqueName) {
		final String cachePath;
		if ((Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) && context.getExternalCacheDir() != null) {
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}

		return new File(cachePath + File.separator + uniqueName);
	}

	public static Bitmap getBmpfromDiskCache(String key) {
		Bitmap bmp = null;
		String bitmapPath = createFilePath(mCacheDir, key);
		File file = new File(bitmapPath);

		if (file.exists()) {
			// decodeFile gives null when the file can't be decoded.
			bmp = BitmapFactory.decodeFile(bitmapPath);
		}

		return bmp;
	}

	@SuppressWarnings("resource")
	public static boolean addBmptoDiskCache(String key, Bitmap bmp)
			throws IOException, FileNotFoundException {
		boolean isok = false;

		if (bmp != null) {
			String saveFilepath = ExrImageCacheManager.createFilePath(mCacheDir, key);

			OutputStream out = null;
			Bitmap.CompressFormat iCompressFmt = Bitmap.CompressFormat.JPEG;
			//".png"を含む場合
			if (key.contains(".png")) {
				iCompressFmt = Bitmap.CompressFormat.PNG;
			}

			try {
				out = new BufferedOutputStream(new FileOutputStream(
						saveFilepath), IO_BUFFER_SIZE);
				isok = bmp.compress(iCompressFmt, 100, out);
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}

		return isok;
	}

	/**
	 * DISKキャッシュからURIを取得する
	 */
	public static URI getURIinDiskCache(String key) {
		URI uri = null;

		String filePath = createFilePath(mCacheDir, key);
		File f = new File(filePath);

		if (f.exists()) {
			uri = f.toURI();
		}

		return uri;
	}

	public static String getPathInDiskCache(String key) {
		String path = null;

		String filePath = createFilePath(mCacheDir, key);
		File f = new File(filePath);

		if (f.exists()) {
			path = f.getAbsolutePath();
		}

		return path;
	}

	public static void cleanOldDiskCache() {
		File files[] = mCacheDir.listFiles();
		// フォルダを作成・読み込みできなかった場合
		if (files == null) {
			return;
		}
		long lgUseSize = 0;
		ArrayList<File> altFile = new ArrayList<File>(); 

		// Only plain files directly in the folder count toward the total; subfolders are ignored.
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isFile()) {
				lgUseSize += f.length();
				altFile.add(f); 
			}
		}

		// 古い順に削除
		Collections.sort(altFile, comparator);
		// Deletes oldest first until the total fits the budget. Example: files of 10, 15 and 12 MB
		// from oldest to newest with a 32 MB budget: 37 > 32, so the 10 MB file goes, leaving 27,
		// and the loop stops.
		while(true) {
			if(lgUseSize > mLgMaxFree 
					&& altFile.size() > 0) {
				File f = altFile.get(0);
				lgUseSize -= f.length();
				f.delete();
				altFile.remove(0);
			} else {
				break;
			}
		}
	}

	/**
	 * Clear DiskCache
	 */
	public static void clearDiskCache() {
		// Does nothing before initialize has set the folder.
		if (mCacheDir != null) {
			File files[] = mCacheDir.listFiles();
			clearFiles(files);
		}
	}

	/**
	 * Clear Cache file
	 */
	private static void clearFiles(File[] files) {
		// Recurses into subdirectories and deletes files only; the directories themselves remain.
		// A folder that can't be read gives null.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isFile()) {
				f.delete();
			} else if (f.isDirectory()) {
				File innerfiles[] = f.listFiles();
				clearFiles(innerfiles);
			}
		}
	}
	
	// <<<<<< local class/method >>>>>>

	/**
	 * *******************
	 * thumbimagecacheFile only
	 * ********************
	 */
	static class FileFilter implements FilenameFilter {

		private String mKey = null;

		// keyを初期化
		public FileFilter(String filter) {
			mKey = filter;
		}

		@Override
		public boolean accept(File dir, String filename) {
			// indexOf gives -1 when the key is absent, so names lacking the key, or having it at
			// position 13 or earlier, are rejected.
			return (13 < filename.indexOf(mKey));
		}
	}

	// 更新日時の古い順
	private static Comparator comparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			// Ascending modification time, so index 0 is the oldest file.
			return Long.compare(f1.lastModified(), f2.lastModified());
		}
	};
	
	
	/** 
	 * ThumbnailCacheDirのサイズを取得
	 * @return long 
	 */
	private static long getSize(File file) {
		// Sums file lengths recursively; null or missing paths count as 0.
		long size = 0;
		
		if (file != null && file.exists()) {
			if (file.isFile()) {
				size = file.length();
			} else {
				if (file.isDirectory()) {
					File[] childs = file.listFiles();
					if (childs != null) {
						for (int i = 0; i < childs.length; i++) {
							size += getSize(childs[i]);
						}
					}
				}
			}
		}
		return size;
	}
	
	private static String getThumbnailCachePath() {
		// The app's internal cache folder, not mCacheDir; needs mContext from initialize.
		return mContext.getCacheDir().getPath();
	}
	
	private static Bitmap loadThumbnailCache(String downLoadpath) {
		// filename height or widthをつけたbitmapを探す
		if (downLoadpath != null) {
			String [] spl = downLoadpath.split("/");
			String filename = spl[spl.length-1];

			// file名のみ取り出す(サイズ違いを探す)
			File fileDir = new File(getThumbnailCachePath());
			FileFilter fileFilt = new FileFilter(filename);
			File[] list = fileDir.listFiles(fileFilt);
			if (list.length > 0) {
				if (list[0].exists() && list[0].isFile()) {
					return BitmapFactory.decodeFile(list[0].getPath());
				}
			}
		}
		return null;
	}
}
