/*
 * Holds one picture message for display. The constructor sets all four fields and the getters only
 * read them, so an instance never changes after it is built.
 */
package com.evvirio.cowork.ui.bean;

import java.util.Date;

/**
 * A picture message row: who sent it, the name shown for the sender, and the picture file on the
 * SD card. The timestamp may be null when a history record's date did not parse.
 */
public class MessagePicture {
	private String mFrom;
	private String mNickName;
	private String mPictureFilePath;
	private Date mTimestamp;

	public MessagePicture(String from, String nickName, String pictureFilePath, Date timestamp) {
		mFrom = from;
		mNickName = nickName;
		mPictureFilePath = pictureFilePath;
		mTimestamp = timestamp;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getNickName() {
		return mNickName;
	}

	public String getPictureFilePath() {
		return mPictureFilePath;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}
}
