package com.evvirio.cowork.ui.bean;

import java.util.Date;

/**
 * A voice message row. direction is 0 for a received message (chat_voice_from layout) and 1 for
 * a sent one (chat_voice_to); seconds is the recording's length.
 */
public class MessageVoice {
	private String mFrom;
	private String mNickName;
	private String mVoiceFilePath;
	private int mTime;
	private int mDirection;
	private Date mTimestamp;

	public MessageVoice(String from, String nickName, String voiceFilePath, int seconds,
			int direction, Date timestamp) {
		mFrom = from;
		mNickName = nickName;
		mVoiceFilePath = voiceFilePath;
		mTime = seconds;
		mDirection = direction;
		mTimestamp = timestamp;
	}

	public int getDirection() {
		return mDirection;
	}

	public int getTime() {
		return mTime;
	}

	public String getNickName() {
		return mNickName;
	}
}
