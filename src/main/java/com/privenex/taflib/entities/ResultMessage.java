/*
 * Holds one result entry in one of three shapes picked by the constructor: a separator with no
 * text, a raw text line, or a true/false state with a main message and extra detail.
 */
package com.privenex.taflib.entities;

public class ResultMessage {
	private boolean mState;
	private boolean mIsSeparator = false;
	private boolean mIsRaw;
	private String mMessage, mMoreInfo;

	public ResultMessage() {
		mIsSeparator = true;
	}

	/**
	 * Raw entries keep only the text, so the state stays false and more-info stays null.
	 */
	public ResultMessage(String rawMessage) {
		mMessage = rawMessage;
		mIsRaw = true;
	}

	public ResultMessage(boolean state, String mainMessage, String moreInfo) {
		mState = state;
		mMessage = mainMessage;
		mMoreInfo = moreInfo;
		mIsRaw = false;
	}

	public boolean isRaw() {
		return mIsRaw;
	}

	public boolean isSeparator() {
		return mIsSeparator;
	}

	public void setState(boolean state) {
		mState = state;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setMoreInfo(String moreInfo) {
		mMoreInfo = moreInfo;
	}

	public boolean getState() {
		return mState;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getMoreInfo() {
		return mMoreInfo;
	}

}
