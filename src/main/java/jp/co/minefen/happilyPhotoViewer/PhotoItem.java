/*
 * Plain holder for one photo in an album: id, image id, thumbnail and full-size URLs, a save name,
 * and a selection flag that starts false and decides PhotoAdapter's frame.
 */
package jp.co.minefen.happilyPhotoViewer;

/**
 * アルバム内の写真一枚
 */
public class PhotoItem {

	private int mId;
	private String mImageId;
	private String mThumbUrl;
	private String mPhotoUrlStr;
	private boolean mSelect = false;
	/**
	 * Lib_Photo's parser does not set this, so it stays null until assigned.
	 */
	private String mSaveName;

	public int getId() { return mId; }
	public void setId(int id) { mId = id; }
	public String getImageId() { return mImageId; }
	public void setImageId(String imageId) { mImageId = imageId; }
	public String getThumbUrl() { return mThumbUrl; }
	public void setThumbUrl(String url) { mThumbUrl = url; }
	public String getPhotoUrlStr() { return mPhotoUrlStr; }
	public void setPhotoUrlStr(String url) { mPhotoUrlStr = url; }
	public boolean getSelect() { return mSelect; }
	public void setSelect(boolean select) { mSelect = select; }
	public String getSaveName() { return mSaveName; }
	public void setSaveName(String name) { mSaveName = name; }
}
