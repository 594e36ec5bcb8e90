/*
 * Builds an in-memory company directory from the server's LivebosDefaultContactsIQ answer and
 * serves it over the IDefaultContact binder. The constructor fills two views: mContacts holds one
 * Contact per JID, and mEntries holds one entry per JID and group path. Every group query scans
 * mEntries, so group lists, children and counts are worked out anew on each call. load is the only
 * way to get an instance: it fetches the directory, saves the returned hash in the settings, then
 * builds the roster.
 */
package org.jivesoftware.smack;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvirio.cowork.R;
import com.evvirio.cowork.iq.LivebosDefaultContactsIQ;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.DefaultContactGroupBeen;
import com.qualatec.project.beem.service.aidl.IDefaultContact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * The company directory the server sends: one DefaultContactEntry per person and group path.
 * Groups are paths "first/second"; a group holds the people of its path and of the paths under
 * it, and the "all contacts" label holds everybody.
 */
public class DefaultContactRoster extends IDefaultContact.Stub {

	private static final String TAG = "DefaultContactRoster";
	private static final String SEPARATOR = "/";

	private final List<DefaultContactEntry> mEntries = new ArrayList<DefaultContactEntry>();
	/**
	 * Keyed by JID in arrival order. A JID listed twice keeps its first position but the later
	 * Contact, and the entries from both items stay in mEntries.
	 */
	private final Map<String, Contact> mContacts = new LinkedHashMap<String, Contact>();
	/**
	 * The localized label of the everybody group. contactsOf tests for it before matching any
	 * path.
	 */
	private final String mAllContacts;

	private DefaultContactRoster(Context context, Connection connection, LivebosDefaultContactsIQ directory) {
		mAllContacts = context.getString(R.string.contact_list_all_contact);
		for (LivebosDefaultContactsIQ.Item item : directory.getRosterItems()) {
			Contact contact = new Contact(item.getJid(), item.getName());
			contact.setMobilePhone(item.getMobilePhone());
			contact.setGroups(item.getGroupNames());
			mContacts.put(contact.getJID(), contact);
			for (String group : item.getGroupNames()) {
				// One entry per group path of the person. Someone in two paths counts in both
				// groups, but only once in a group that holds both, because contactsOf removes
				// duplicates.
				DefaultContactEntry entry = new DefaultContactEntry(contact.getJID(), item.getName(),
						RosterPacket.ItemType.none, null, connection);
				entry.setGroupName(group);
				entry.setMobilePhone(item.getMobilePhone());
				mEntries.add(entry);
			}
		}
	}

	/**
	 * Fetches the directory and keeps its hash as "default_contact"; null when the server does not
	 * answer.
	 */
	public static DefaultContactRoster load(Context context, Connection connection, String hash) {
		LivebosDefaultContactsIQ request = new LivebosDefaultContactsIQ(context);
		request.setHash(hash);
		try {
			LivebosDefaultContactsIQ directory = request.doLoad(connection);
			// The answer's hash is saved before the roster is built. A failed request leaves the
			// saved hash unchanged.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString("default_contact", directory.getHash()).commit();
			return new DefaultContactRoster(context, connection, directory);
		} catch (XMPPException e) {
			Log.w(TAG, "Cannot load the directory", e);
			return null;
		}
	}

	@Override
	public Contact getContact(String jid) {
		return mContacts.get(jid);
	}

	@Override
	public List<Contact> getContactList() {
		return new ArrayList<Contact>(mContacts.values());
	}

	@Override
	public List<String> getGroupsNames() {
		Set<String> names = new LinkedHashSet<String>();
		for (DefaultContactEntry entry : mEntries) {
			names.add(entry.getGroupName());
		}
		return new ArrayList<String>(names);
	}

	@Override
	public List<DefaultContactGroupBeen> getFirstGroupsNames() {
		Set<String> names = new LinkedHashSet<String>();
		for (DefaultContactEntry entry : mEntries) {
			// Takes the first segment of each path, in first-seen order. For example,
			// "Sales/North" and "Sales" give one "Sales".
			names.add(entry.getGroupName().split(SEPARATOR)[0]);
		}
		return toGroups(names);
	}

	@Override
	public List<DefaultContactGroupBeen> getSecondGroupsNames(String firstGroupName) {
		Set<String> names = new LinkedHashSet<String>();
		for (DefaultContactEntry entry : mEntries) {
			String[] path = entry.getGroupName().split(SEPARATOR);
			// Only paths at least two segments deep under that first group count, and they are cut
			// to two segments. For "Sales", both "Sales/North/A" and "Sales/North" give
			// "Sales/North", while "Sales" alone gives nothing.
			if (path.length > 1 && path[0].equals(firstGroupName)) {
				names.add(path[0] + SEPARATOR + path[1]);
			}
		}
		return toGroups(names);
	}

	@Override
	public List<DefaultContactGroupBeen> getDefaultContactGroup() {
		// Every distinct full path becomes a group, and its count includes the people of the paths
		// below it.
		return toGroups(getGroupsNames());
	}

	@Override
	public int getGroupRosterNum(String groupName) {
		return contactsOf(groupName).size();
	}

	@Override
	public Contact getGroupContact(String groupName, int childPosition) {
		List<Contact> contacts = contactsOf(groupName);
		// A position past the end yields null. A negative one reaches List.get and throws
		// IndexOutOfBoundsException.
		return childPosition < contacts.size() ? contacts.get(childPosition) : null;
	}

	private List<DefaultContactGroupBeen> toGroups(Iterable<String> paths) {
		List<DefaultContactGroupBeen> groups = new ArrayList<DefaultContactGroupBeen>();
		for (String path : paths) {
			// The shown name is the part after the last slash, or the whole path when it has no
			// slash. For example, "Sales/North" gives name "North", full name "Sales/North", and
			// the size of contactsOf("Sales/North").
			groups.add(new DefaultContactGroupBeen(path.substring(path.lastIndexOf(SEPARATOR) + 1), path,
					getGroupRosterNum(path)));
		}
		return groups;
	}

	private List<Contact> contactsOf(String groupName) {
		// The label is checked first, so a directory path spelled like the label is also answered
		// with everybody.
		if (mAllContacts.equals(groupName)) {
			return getContactList();
		}
		Set<Contact> contacts = new LinkedHashSet<Contact>();
		for (DefaultContactEntry entry : mEntries) {
			// Adding the separator to the prefix keeps sibling names apart: "Sales" matches
			// "Sales" and "Sales/North" but not "SalesOps". The LinkedHashSet counts a person
			// once, even when several of their entries match.
			if (entry.getGroupName().equals(groupName) || entry.getGroupName().startsWith(groupName + SEPARATOR)) {
				contacts.add(mContacts.get(entry.getUser()));
			}
		}
		return new ArrayList<Contact>(contacts);
	}
}
