/*
 * Lists contact search results from DefaultContactSearchUtil and opens the contact the user picks.
 * A VIEW intent from a tapped suggestion carries a jid and opens CContactInfoUI for that contact.
 * A SEARCH intent lays out a list, runs getMatches on the trimmed, lower-cased query and binds the
 * words through the inner adapter. Tapping a row opens CChat instead, so the two paths lead to
 * different screens. The adapter reads the contacts map, taken once in onCreate, to find each
 * row's group.
 */
package com.evvirio.cowork.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.cowork.R;
import com.evvirio.cowork.ui.CChat;
import com.evvirio.cowork.ui.CContactInfoUI;
import com.qualatec.project.beem.service.Contact;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DefaultContactSearchResultUI extends Activity {
	private LayoutInflater mInflater;
	private ListView mResult;
	/**
	 * This list is replaced on each SEARCH intent. The adapter reads it for the count, the items
	 * and the row text.
	 */
	private List<DefaultContactSearchUtil.Word> mResultList;
	private SearchContactList mSearchResult;
	/**
	 * This is the live map from DefaultContactSearchUtil.getContacts and is read on every getView.
	 */
	private Map<String, Contact> lContactList = null;
	private Hashtable<String, String> contactList = new Hashtable<String, String>();

	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{  
		super.onCreate(savedInstanceState);
		lContactList = DefaultContactSearchUtil.getInstance().getContacts();

		Intent intent = getIntent(); 
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// The data string is the jid the provider sent back for the picked word. That contact
			// is opened, and this activity finishes without setting a
			// layout.
			DefaultContactSearchUtil.Word theWord = new DefaultContactSearchUtil.Word(null, intent.getDataString(), null);
			launchWord(theWord);
			finish();
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			setContentView(R.layout.c_search_result_activity);

			// mInflater and mResult must exist before handleSearchQuery runs, because it sets the
			// adapter on mResult and the rows are inflated with mInflater.
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			mResult = (ListView) findViewById( R.id.Search_Result_ListView );
			setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
			handleSearchQuery(getIntent());

		}
	}

	private void handleSearchQuery(Intent queryIntent) {
		final String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			String query = queryIntent.getStringExtra(SearchManager.QUERY);

			Toast toast= Toast.makeText(this, query, Toast.LENGTH_LONG);
			toast.show();

			// The query extra is required, since trim is called on it. For example, "  Ann " is
			// searched as "ann".
			mResultList = DefaultContactSearchUtil.getInstance().getMatches(query.trim().toLowerCase());

			// A new adapter over the new list means no rows from the previous search remain.
			mSearchResult = new SearchContactList(); 
			mResult.setAdapter(mSearchResult);
			mSearchResult.notifyDataSetChanged();

		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// Keeps getIntent pointing at the latest intent. The query is handled only when that
		// intent is a SEARCH.
		setIntent(intent); 
		handleSearchQuery(intent);
	}

	private void launchWord(DefaultContactSearchUtil.Word word) {
		Intent next = new Intent();
		next.setClass(DefaultContactSearchResultUI.this, CContactInfoUI.class);
		// A bare Contact built from the jid serves only to make the data URI for CContactInfoUI.
		final Contact c = new Contact(word.jid);
		next.setData(c.toUri());
		startActivity(next);
	}


	private class SearchContactList extends BaseAdapter{

		@Override
		public int getCount() {
			return mResultList.size();
		}

		@Override
		public Object getItem(int position) {
			return mResultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. Their text, colours and click listener are all reset
			// below.
			if(convertView==null)
				convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);

			TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
			TextView text2 = (TextView)convertView.findViewById(android.R.id.text2);

			String group = "";
			// The contact is looked up by jid in the map that DefaultContactSearchUtil fills while
			// loading.
			// A word whose contact is not (yet, or any longer) there opens by its jid.
			Contact known = lContactList.get(mResultList.get(position).jid);
			final Contact c = known != null ? known : new Contact(mResultList.get(position).jid);
			// Only the first group is shown. With no groups, the second line is empty.
			if(c.getGroups() != null && c.getGroups().size()>0)
				group = c.getGroups().get(0);

			convertView.setBackgroundColor(Color.WHITE);
			text1.setTextColor(Color.BLACK);
			text2.setTextColor(Color.BLACK);
			text1.setText(mResultList.get(position).word);
			text2.setText(group);
			// Each bind sets a new listener that holds this row's Contact, so a recycled view
			// opens the contact it now shows.
			convertView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent next= new Intent();
					next.setClass(DefaultContactSearchResultUI.this, CChat.class);
					next.setData(c.toUri());
					startActivity(next);
					// Finishing means Back from the chat does not return to this list.
					finish();
				}});
			return convertView;
		}


	}
}
