/*
 * Holds a voice row's sender name, length and direction, and exposes them only through getters.
 */
package com.evvirio.cowork.ui.bean;

/**
 * A voice message row. direction is 0 for a received message (chat_voice_from layout) and 1 for
 * a sent one (chat_voice_to); time is the recording's length in seconds.
 */
public class MessageVoice {
	private String mNickName;
	private int mTime;
	private int mDirection;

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
