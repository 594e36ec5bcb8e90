/*
 * Shows contact search results and opens a chat with the contact the user picks. Both entry paths
 * use the ContactSearchUtil singleton. A VIEW intent from a tapped suggestion carries a jid and
 * goes straight to CChat. A SEARCH intent lays out a list, runs getMatches on the trimmed,
 * lower-cased query and binds the resulting words through the inner adapter. The adapter reads the
 * contacts map, fetched once in onCreate, to find each row's group.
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
import com.qualatec.project.beem.service.Contact;

import java.util.List;
import java.util.Map;

public class ContactSearchResultUI extends Activity{
	private LayoutInflater mInflater;
	private ListView mResult;
	private List<ContactSearchUtil.Word> mResultList;
	private SearchContactList mSearchResult;
	/**
	 * This is the live map from ContactSearchUtil.getContacts, so contacts that the loader adds
	 * later appear on the next getView without a refetch.
	 */
	private Map<String, Contact> lContactList = null;

	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{  
		super.onCreate(savedInstanceState);
		lContactList = ContactSearchUtil.getInstance().getContacts();

		Intent intent = getIntent(); 
		// The data string is the jid the provider put in suggest_intent_data for the picked word;
		// that contact's chat opens, and this activity closes without ever
		// setting a layout.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			ContactSearchUtil.Word theWord = new ContactSearchUtil.Word(null, intent.getDataString(), null);
			launchWord(theWord);
			finish();
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			setContentView(R.layout.c_search_result_activity);

			// mInflater and mResult must be set before handleSearchQuery runs, because it attaches
			// the adapter to mResult and the adapter inflates its rows with mInflater.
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

			// The query extra must be present, since trim is called on it. For example, "  Zs " is
			// searched as "zs", and an empty query gives an empty list with no rows.
			mResultList = ContactSearchUtil.getInstance().getMatches(query.trim().toLowerCase());

			// Each search gets a new adapter over the new list, so rows never mix results from an
			// earlier query.
			mSearchResult = new SearchContactList(); 
			mResult.setAdapter(mSearchResult);
			mSearchResult.notifyDataSetChanged();

		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent keeps getIntent pointing at the newest intent before that query is handled.
		setIntent(intent); 
		handleSearchQuery(intent);
	}

	private void launchWord(ContactSearchUtil.Word word) {
		Intent next = new Intent();
		next.setClass(ContactSearchResultUI.this, CChat.class);
		// Only the jid is known here, so a bare Contact is built just to make the data URI sent to
		// CChat.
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
			// A recycled row is reused as it is, and every text, colour and listener below is set
			// again.
			if(convertView==null)
				convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);

			TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
			TextView text2 = (TextView)convertView.findViewById(android.R.id.text2);
			
			String group = "";
			// The contact is looked up by jid in the shared map that ContactSearchUtil fills while
			// loading.
			// A word whose contact is not (yet, or any longer) there opens by its jid.
			Contact known = lContactList.get(mResultList.get(position).jid);
			final Contact c = known != null ? known : new Contact(mResultList.get(position).jid);
			// Only the first group is shown. A contact with no groups gets an empty second line.
			if(c.getGroups() != null && c.getGroups().size()>0)
				group = c.getGroups().get(0);
			
			convertView.setBackgroundColor(Color.WHITE);
			text1.setTextColor(Color.BLACK);
			text2.setTextColor(Color.BLACK);
			text1.setText(mResultList.get(position).word);
			text2.setText(group);
			convertView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent next= new Intent();
					next.setClass(ContactSearchResultUI.this, CChat.class);
					next.setData(c.toUri());
					startActivity(next);
					// Finishing here means Back from the chat skips this list.
					finish();
				}});
			return convertView;
		}


	}
}
