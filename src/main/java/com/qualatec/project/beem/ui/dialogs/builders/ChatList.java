package com.qualatec.project.beem.ui.dialogs.builders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.evvirio.cowork.R;
import com.evvirio.cowork.ui.CChat;
import com.qualatec.project.beem.service.Contact;

import java.util.List;

/**
 * Dialog to list chats and allow user to fast switch between them
 */
public class ChatList extends AlertDialog.Builder {

	/**
	 * Constructor
	 * 
	 * @param context
	 *            context to bind to
	 * @param openedChats
	 *            list of opened Chats
	 */
	public ChatList(final Context context, final List<Contact> openedChats) {
		super(context);

		// With no open chats the dialog shows only a message and has no items, so no chat can be
		// picked from it.
		if (openedChats.size() > 0) {
			CharSequence[] items = new CharSequence[openedChats.size()];

			int i = 0;
			for (Contact c : openedChats) {
				items[i++] = c.getName();
			}

			setTitle(R.string.chat_dialog_change_chat_title);
			setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Intent chatIntent = new Intent(context, CChat.class);
					// The clicked index maps straight into openedChats because items were filled
					// in the same order, so the list must not change while the dialog is open.
					chatIntent.setData(openedChats.get(item).toUri());
					context.startActivity(chatIntent);
				}
			});
		} else {
			setMessage(R.string.chat_no_more_chats);
		}
	}
}
