package com.qualatec.project.beem.service.aidl;

import com.qualatec.project.beem.service.Message;
import com.qualatec.project.beem.service.aidl.IChat;
import com.qualatec.project.beem.service.aidl.IChatMUC;

interface IMessageListener {
	void processMessage(IChat chat, in Message msg);
	void stateChanged(IChat chat);
	void processMUCMessage(IChatMUC chat, in Message msg);
}
