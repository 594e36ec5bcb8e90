/*
 * Serves the account's roster to the screens over the IRoster binder by turning Smack roster
 * entries into Contact objects on every call. Nothing is cached, so each list reflects Smack's
 * roster and presences at the time of the call. Chat rooms are told apart from people only by
 * membership in the MUC_GROUP group.
 */
package com.qualatec.project.beem.service;

import com.qualatec.project.beem.service.aidl.IRoster;
import com.qualatec.project.beem.utils.PresenceType;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * The roster of the logged-in account, over Smack's roster.
 */
public class RosterAdapter extends IRoster.Stub {

	/** Roster group of the chat rooms the user joined. */
	public static final String MUC_GROUP = "群";

	private final Roster mAdaptee;

	public RosterAdapter(Roster roster) {
		mAdaptee = roster;
	}

	/**
	 * Adds a contact (and the groups it names). Returns null when the server refuses it.
	 */
	@Override
	public Contact addContact(String user, String name, String[] groups) {
		try {
			// A refusal surfaces as XMPPException. The local Contact is built only after
			// createEntry returned, with its groups copied from the argument, or none when the
			// argument is null.
			mAdaptee.createEntry(user, name, groups);
		} catch (XMPPException e) {
			return null;
		}
		Contact c = new Contact(user, name);
		if (groups != null) {
			for (String group : groups) {
				c.getGroups().add(group);
			}
		}
		return c;
	}

	@Override
	public Contact getContact(String jid) {
		RosterEntry entry = mAdaptee.getEntry(jid);
		return entry == null ? null : toContact(entry);
	}

	@Override
	public List<Contact> getContactList() {
		List<Contact> contacts = new ArrayList<Contact>();
		for (RosterEntry entry : mAdaptee.getEntries()) {
			contacts.add(toContact(entry));
		}
		return contacts;
	}

	@Override
	public List<String> getGroupsNames() {
		List<String> names = new ArrayList<String>();
		for (RosterGroup group : mAdaptee.getGroups()) {
			names.add(group.getName());
		}
		return names;
	}

	@Override
	public void createGroup(String group) {
		// Creating only when absent makes the call idempotent: asking twice for the same name
		// leaves one group.
		if (mAdaptee.getGroup(group) == null) {
			mAdaptee.createGroup(group);
		}
	}

	/**
	 * Never null: a JID the roster does not hold has no presence (STATUS_OFFLINE).
	 */
	@Override
	public PresenceAdapter getPresence(String jid) {
		// Checking the entry first means a JID outside the roster gets the fixed offline presence
		// without Smack being asked for one.
		if (mAdaptee.getEntry(jid) == null) {
			return new PresenceAdapter(jid);
		}
		return new PresenceAdapter(mAdaptee.getPresence(jid));
	}

	private Contact toContact(RosterEntry entry) {
		boolean isMUC = false;
		List<String> groups = new ArrayList<String>();
		for (RosterGroup group : entry.getGroups()) {
			groups.add(group.getName());
			// A contact in several groups counts as a room if any one of them is MUC_GROUP. For
			// example, groups "Work" and MUC_GROUP give isMUC true.
			isMUC |= MUC_GROUP.equals(group.getName());
		}
		Contact c = new Contact(entry.getUser(), isMUC);
		// Without a roster nickname, the Contact keeps whatever name its constructor gave it.
		if (entry.getName() != null) {
			c.setName(entry.getName());
		}
		c.setGroups(groups);
		// One presence lookup feeds both the status code and the avatar hash, so the two agree
		// within one call.
		Presence presence = mAdaptee.getPresence(entry.getUser());
		c.setStatus(PresenceType.getStatusFromPresence(presence));
		c.setAvatarId(new PresenceAdapter(presence).getHash());
		return c;
	}
}
