package com.evvirio.cowork.utils;

/**
 * Receives a message count and default tip text, both as strings.
 */
public interface ModuleNumListener {
	public void updateWithNewNum(String msgNum,String defaultTips);
}
