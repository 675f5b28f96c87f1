/*
 * Plain holder for one news entry: title, body, the date as server text and as a parsed Date, a
 * link URL and a target value; the raw date string and the target have setters only.
 */
package jp.co.minefen.happilyPhotoViewer;

import java.util.Date;

/**
 * お知らせ一件
 */
public class NewsItem {

	private String mTitle;
	private String mText;
	private String mDateStr;
	private Date mDate;
	private String mUrl;
	private int mSendTo;

	public String getTitle() { return mTitle; }
	public void setTitle(String title) { mTitle = title; }
	public String getText() { return mText; }
	public void setText(String text) { mText = text; }
	public void setDateStr(String date) { mDateStr = date; }
	public Date getDate() { return mDate; }
	public void setDate(Date date) { mDate = date; }
	public String getUrl() { return mUrl; }
	public void setUrl(String url) { mUrl = url; }
	public void setSendTo(int sendTo) { mSendTo = sendTo; }
}
