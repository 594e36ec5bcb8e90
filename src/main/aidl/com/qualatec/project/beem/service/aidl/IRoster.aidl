package com.qualatec.project.beem.service.aidl;

import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.PresenceAdapter;

interface IRoster {
	Contact addContact(String user, String name, in String[] groups);
	Contact getContact(String jid);
	List<Contact> getContactList();
	List<String> getGroupsNames();
	void createGroup(String group);
	PresenceAdapter getPresence(String jid);
}
