package com.qualatec.project.beem.service.aidl;

import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.aidl.IChat;
import com.qualatec.project.beem.service.aidl.IChatMUC;
import com.qualatec.project.beem.service.aidl.IMessageListener;

interface IChatManager {
	IChat createChat(in Contact contact, IMessageListener listener);
	void destroyChat(IChat chat);
	List<Contact> getOpenedChatList();
	IChatMUC getMUCChat(in Contact contact);
	IChatMUC createMUCChatWithLogin(in Contact contact, IMessageListener listener);
}
