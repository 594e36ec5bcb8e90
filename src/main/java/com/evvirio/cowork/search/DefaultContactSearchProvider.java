package com.evvirio.cowork.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.evvirio.cowork.utils.UIutils;
import com.qualatec.project.beem.service.Contact;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Suggestion provider for DefaultContactSearchUtil's index. Apart from the index it reads, it
 * builds the same cursor as ContactSearchProvider, and all writes are no-ops.
 */
public class DefaultContactSearchProvider extends ContentProvider {

	/**
	 * The order must match the arrays returned by columnValuesOfWord.
	 */
	private static final String[] COLUMNS = {
		"_id",   // must include this column
		"suggest_icon_1",
		"suggest_text_1",
		"suggest_text_2",
		"suggest_intent_data"
	};

	public DefaultContactSearchProvider() {
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String query = null;
		// With one path segment or none the query stays null, and the cursor has no rows.
		if (uri.getPathSegments().size() > 1) {
			query = uri.getLastPathSegment().toLowerCase();
		}

		return getSuggestions(query);
	}

	private Cursor getSuggestions(String query) {
		// An empty string yields no matches and therefore an empty cursor.
		if (query == null) query = "";
		query = query.toLowerCase();

		List<DefaultContactSearchUtil.Word> words = DefaultContactSearchUtil.getInstance().getMatches(query);
		Map<String, Contact> lContactList = DefaultContactSearchUtil.getInstance().getContacts();
		MatrixCursor cursor = new MatrixCursor(COLUMNS);

		// Ids start at 0 and follow the order of getMatches, shortest words first.
		long id = 0;
		for (int i = 0; i < words.size(); ++i) {
			cursor.addRow(columnValuesOfWord(id++, words.get(i), lContactList));
		}

		return cursor;
	}

	//"_id", "suggest_icon_1", "suggest_text_1", "suggest_text_2", "suggest_intent_data"
	private Object[] columnValuesOfWord(long id, DefaultContactSearchUtil.Word word, Map<String, Contact> contactList) {
		String avatarHash = UIutils.loadAvatarID(this.getContext(), word.jid);
		String group = "";
		Contact c = contactList.get(word.jid);
		// A word whose contact is not (yet, or any longer) in the map shows no group.
		if(c!=null && c.getGroups()!=null && c.getGroups().size()>0)
			group = c.getGroups().get(0);

		File f = new File("/sdcard/CoWork/head/"+avatarHash+".png");
		// The PNG path is used only when an avatar hash exists and the file is present. Otherwise
		// the bundled resource URI is used. The word's jid is sent as suggest_intent_data.
		if(f.exists() && avatarHash != null && !avatarHash.equals(""))
			return new Object[]{ id, "file:///sdcard/CoWork/head/"+avatarHash+".png", word.word, group, word.jid };
		else
			return new Object[]{ id, "android.resource://com.evvirio.cowork/2130837759", word.word, group, word.jid };
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		return 0;
	}

}
