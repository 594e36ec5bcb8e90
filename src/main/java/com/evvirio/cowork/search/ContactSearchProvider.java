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
 * Search suggestion provider backed by the in-memory index in ContactSearchUtil. All write
 * operations are no-ops, so the only useful entry point is query.
 */
public class ContactSearchProvider extends ContentProvider {
    
    private static final String TAG = "ContactSearchProvider";
    
    /**
     * Names follow the SearchManager suggestion columns. columnValuesOfWord must return its values
     * in exactly this order.
     */
    private static final String[] COLUMNS = {
        "_id",   // must include this column
        "suggest_icon_1",
        "suggest_text_1",
        "suggest_text_2",
        "suggest_intent_data"
    };
    
    public ContactSearchProvider() {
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
        // The query is read from the last path segment only when there is more than one segment.
        // Otherwise it stays null and the cursor comes back empty.
        if (uri.getPathSegments().size() > 1) {
            query = uri.getLastPathSegment().toLowerCase();
        }
        
        return getSuggestions(query);
    }
    
    private Cursor getSuggestions(String query) {
        // An empty string makes getMatches return an empty list, so the cursor has no rows.
        if (query == null) query = "";
        query = query.toLowerCase();
        
        List<ContactSearchUtil.Word> words = ContactSearchUtil.getInstance().getMatches(query);
        Map<String, Contact> lContactList = ContactSearchUtil.getInstance().getContacts();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        
        // Row ids count up from 0 in match order, shortest words first.
        long id = 0;
        for (int i = 0; i < words.size(); ++i) {
            cursor.addRow(columnValuesOfWord(id++, words.get(i), lContactList));
        }
        
        return cursor;
    }
    
    //"_id", "suggest_icon_1", "suggest_text_1", "suggest_text_2", "suggest_intent_data"
    private Object[] columnValuesOfWord(long id, ContactSearchUtil.Word word, Map<String, Contact> contactList) {
    	String avatarId = UIutils.loadAvatarID(this.getContext(), word.jid);
    	String group = "";
    	Contact c = contactList.get(word.jid);
    	// A word whose contact is not (yet, or any longer) in the map shows no group.
    	if(c!=null && c.getGroups()!=null && c.getGroups().size()>0)
    		group = c.getGroups().get(0);
    	
    	File f = new File("/sdcard/CoWork/head/"+avatarId+".png");
    	// The file icon is used only when an avatar id exists and its PNG is on disk. Otherwise a
    	// bundled resource URI is shown. The word's jid goes into suggest_intent_data and comes
    	// back to the result activity as the intent's data string.
    	if(f.exists() && avatarId != null && !avatarId.equals(""))
    		return new Object[]{ id, "file:///sdcard/CoWork/head/"+avatarId+".png", word.word, group, word.jid };
    	else
    		return new Object[]{ id, "android.resource://com.evvirio.cowork/2130837759", word.word, group, word.jid };
    }
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		return 0;
	}
    
}
