package com.qualatec.project.beem.service.aidl;

import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.Message;
import com.qualatec.project.beem.service.aidl.IMessageListener;

interface IChat {
	void sendMessage(in Message message);
	Contact getParticipant();
	void addMessageListener(IMessageListener listen);
	void removeMessageListener(IMessageListener listen);
	String getState();
	void setOpen(boolean isOpen);
	boolean isOpen();
	List<Message> getMessages();
}
