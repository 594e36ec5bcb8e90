package com.evvirio.cowork.utils;

/**
 * Receives a module id and its new item count, both as strings.
 */
public interface ModuleNumListener {
	public void updateWithNewNum(String id,String num);
}
