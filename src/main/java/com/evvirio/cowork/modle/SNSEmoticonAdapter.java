/*
 * Builds its item list once, in the constructor, from UIutils.getFilterUbbs, turning each table
 * row into a map that holds the drawable id and the insertable code. getView shows only the image.
 * A click listener reads the code back through getItem, as CChat's EmoticonsListOnClick does with
 * "ItemText".
 */
package com.evvirio.cowork.modle;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvirio.cowork.utils.UIutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Emoticon grid: one cell per smiley of UIutils' table, so every code inserted from here is one
 * that UIutils.addSmileySpans renders. Each item is a map with "ItemImage" (drawable id) and
 * "ItemText" (the code, e.g. ":(0A").
 */
public class SNSEmoticonAdapter extends BaseAdapter {

	private Context mContext;
	private final List<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();

	public SNSEmoticonAdapter(Context context) {
		mContext = context;
		for (String[] ubb : UIutils.getFilterUbbs()) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			// ubb[0] holds the drawable id as decimal text; Integer.valueOf throws
			// NumberFormatException if it does not.
			item.put("ItemImage", Integer.valueOf(ubb[0]));
			// The table holds regexes (":\\(0A"); dropping the escape gives the code itself.
			item.put("ItemText", ubb[1].replace("\\", ""));
			mItems.add(item);
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, because items never change after construction.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only an ImageView is reused; any other recycled view is replaced by a new one.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(mContext);
		}
		imageView.setImageResource((Integer) mItems.get(position).get("ItemImage"));
		return imageView;
	}
}
