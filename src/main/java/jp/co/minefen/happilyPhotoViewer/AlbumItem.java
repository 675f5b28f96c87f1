/*
 * Holds one album as read from the server: id, category code and name, the date both as server
 * text and as a parsed Date, thumbnail URL and thumbnail Bitmap, bought count and shop. It has
 * only plain getters and setters, and the category code, image and shop id have setters but no
 * getter here.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * アルバム(撮影)一件
 */
public class AlbumItem {

	private int mId;
	private int mKbn;
	private String mDateStr;
	/**
	 * May be null; Utility.dateToDateString turns a null date into an empty string.
	 */
	private Date mDate;
	private String mThumbUrl;
	private String mImage;
	private int mBoughtNum;
	private String mKbnName;
	private int mShopId;
	private String mShopName;
	private Bitmap mThumBitmap;

	public int getId() { return mId; }
	public void setId(int id) { mId = id; }
	public void setKbn(int kbn) { mKbn = kbn; }
	public String getDateStr() { return mDateStr; }
	public void setDateStr(String date) { mDateStr = date; }
	public Date getDate() { return mDate; }
	public void setDate(Date date) { mDate = date; }
	public String getThumbUrl() { return mThumbUrl; }
	public void setThumbUrl(String url) { mThumbUrl = url; }
	public void setImage(String image) { mImage = image; }
	public int getBoughtNum() { return mBoughtNum; }
	public void setBoughtNum(int num) { mBoughtNum = num; }
	public String getKbnName() { return mKbnName; }
	public void setKbnName(String name) { mKbnName = name; }
	public void setShopId(int id) { mShopId = id; }
	public String getShopName() { return mShopName; }
	public void setShopName(String name) { mShopName = name; }
	public Bitmap getThumBitmap() { return mThumBitmap; }
	public void setThumBitmap(Bitmap bmp) { mThumBitmap = bmp; }
}
