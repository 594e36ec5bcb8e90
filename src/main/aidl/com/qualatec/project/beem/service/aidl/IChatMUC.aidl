package com.qualatec.project.beem.service.aidl;

import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.Message;
import com.qualatec.project.beem.service.aidl.IMessageListener;

interface IChatMUC {
	Contact getRoom();
	void sendMessage(in Message message);
	void addMessageListener(IMessageListener listen);
	void removeMessageListener(IMessageListener listen);
	String getState();
	void setState(String state);
	void setOpen(boolean isOpen);
	boolean isOpen();
	List<Message> getMessages();
	List<Contact> getMembers();
	int getOccupantsCount();
}
