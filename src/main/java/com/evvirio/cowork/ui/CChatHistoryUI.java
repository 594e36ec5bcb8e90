/*
 * Shows a read-only transcript of past messages with one contact, rebuilt from a chat history file
 * on external storage. The contact comes from the launching intent's data. Each time the activity
 * resumes it binds to the Beem service, and the first connection runs a background task. That task
 * loads the contact's vCard, then parses the history file into text and picture items that an
 * adapter renders as rows. Binding is undone on pause, and a new intent gets a fresh load task.
 */
package com.evvirio.cowork.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.cowork.R;
import com.evvirio.cowork.cache.BitmapCacher;
import com.evvirio.cowork.ui.bean.MessagePicture;
import com.evvirio.cowork.ui.bean.MessageVoice;
import com.evvirio.cowork.utils.BitmapUtils;
import com.evvirio.cowork.utils.UIutils;
import com.qualatec.project.beem.service.Contact;
import com.qualatec.project.beem.service.Message;
import com.qualatec.project.beem.service.UserInfo;
import com.qualatec.project.beem.service.aidl.IChat;
import com.qualatec.project.beem.service.aidl.IChatMUC;
import com.qualatec.project.beem.service.aidl.IMessageListener;
import com.qualatec.project.beem.service.aidl.IXmppFacade;
import com.qualatec.project.beem.utils.BeemBroadcastReceiver;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The message list, the vCard, the service facade and the own JID are shared between the UI
 * thread, the service callbacks and the load task's background thread.
 */
public class CChatHistoryUI extends Activity {

	private static final String TAG = "CChatHistoryUI";

	/**
	 * Explicit component intent, completed in the static block below, so the bind targets the Beem
	 * service inside this package.
	 */
	private static final Intent SERVICE_INTENT = new Intent();

	private Contact mContact;
	private IXmppFacade mXmppFacade;
	private final BeemBroadcastReceiver mReceiver = new BeemBroadcastReceiver();
	
    private ListView mMessagesListView;	
	private TextView mContactChatState;
	private Button mChatCancleButton;

	private SharedPreferences mSettings;
	private String mySelfName;
	private String nickName;
	private String accountUser;
	private boolean history = false;
	/**
	 * Directory of history files, relative to the external storage root; readHistory appends the
	 * contact's bare address as the file name.
	 */
	private String historyPath;
	
	/**
	 * Absolute directory where received pictures are stored; a picture record holds only the file
	 * name, which is appended to this path.
	 */
	private static final String PICTURE_DIR_PATH = new StringBuilder().append(
		"/mnt/sdcard").append(File.separator).append("CoWork").append(
		File.separator).append("picture").toString();
	/**
	 * Static, so decoded thumbnails are shared by every instance of this screen and survive it,
	 * keyed by the picture's file path.
	 */
	public static final BitmapCacher bmpCacher = BitmapCacher.getCacher();
	
	/**
	 * True between a successful bindService in onResume and the unbind in onPause, so each bind is
	 * matched by exactly one unbind.
	 */
	private boolean mBinded;

	private static final int LOAD_WAIT_DIALOG = 1;
	
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.evvirio.cowork",
				"com.qualatec.project.beem.BeemService"));
	}
	/**
	 * Created in onResume and started by onServiceConnected. An AsyncTask can execute only once,
	 * so its status tells a rebind whether the load already happened.
	 */
	private AsyncTask<IXmppFacade, Integer, Boolean> mLoadWaitAsyncTask;
    
    private TextView mContactNameTextView;


    /**
     * Filled by the load task before readHistory runs; incoming text and picture records whose
     * sender holds an '@' take their display name from it.
     */
    private VCard contactVCard;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);						
		history=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("settings_key_history", false);
		accountUser = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"account_username", "");	
		
		//判断是否进行了历史路径设置，没有则进入默认路径
		historyPath = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"settings_chat_history_path", "");
		// An unset preference reads as the empty string, and then the built-in default directory
		// is used.
		if("".equals(historyPath)){
			historyPath = "/Android/data/com.evvirio.cowork/chat/";
		}
											
		setContentView(R.layout.c_chat_history);		
		
		mContactNameTextView = (TextView) findViewById(R.id.chathistory_contact_name);
		mMessagesListView = (ListView) findViewById(R.id.chathistory_messages);
		// The adapter is attached while its list is still empty; rows appear once the load task
		// posts the parsed messages.
		mMessagesListView.setAdapter(mMessagesListAdapter);

		mChatCancleButton = (Button) findViewById(R.id.chathistory_cancle_button);
		
		mChatCancleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}			
		});

		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		nickName = mSettings.getString("account_nickname", "");
		// Falls back to the account user name when no nickname is configured.
		if (nickName.equals("")) {
			nickName = mSettings.getString("account_username", "");
		}		
		// Registered here and unregistered in onDestroy, so the two calls pair over the activity's
		// whole life.
		registerReceiver(mReceiver, new IntentFilter(
				"BeemConnectionClosed"));
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilt on every resume from the current intent, which onNewIntent may have replaced.
		mContact = new Contact(getIntent().getData());
		if (mSettings.getString("account_nickname", "").equals("")) {
			mySelfName = mSettings
					.getString("account_username", "");
		} else {
			mySelfName = mSettings
					.getString("account_nickname", "");
		}
		// The task is created once per intent and reused. onServiceConnected decides whether it
		// actually runs.
		if (mLoadWaitAsyncTask == null) {
			// A task created here stays PENDING until onServiceConnected executes it.
			mLoadWaitAsyncTask = new LoadWaitAsyncTask();
		}
		if (!mBinded) {
			// The bind result is stored, so a failed bind is retried on the next resume.
			mBinded = bindService(SERVICE_INTENT, mServConn, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();			
		if (mBinded) {
			// Unbinding on every pause means each resume reconnects and onServiceConnected runs
			// again; the status check there keeps the transcript from loading twice.
			unbindService(mServConn);
			mBinded = false;
		}
		// Cleared so nothing keeps using a facade from a connection that is gone.
		mXmppFacade = null;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);	
		// The new contact's history needs a load task of its own, which onResume creates.
		mLoadWaitAsyncTask = null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void playRegisteredTranscript() throws RemoteException {
		// Called on the load task's background thread, so the file parsing and the vCard lookups
		// stay off the UI thread.
		final List<MessageText> msgList = convertMessagesList(readHistory(mContact.getJID()));
		// The list the adapter shows changes on the UI thread only, and the list view is told.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListMessages.clear();
				mListMessages.addAll(msgList);
				mMessagesListAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Returns the same list unchanged. The raw type lets the list hold picture items next to text
	 * items, which getView tells apart with instanceof.
	 */
	private List convertMessagesList(List chatMessages) {
		return chatMessages;
	}
	/**
	 * Pattern for the first field of each history record; it must match how the records were
	 * written, or parsing fails and leaves the timestamp null.
	 */
	DateFormat format = new SimpleDateFormat(
	  "yyyy-MM-dd HH:mm:ss" );
	/**
	 * Parses the whole history file for the contact's bare address into display items, in file
	 * order. Any IOException, including a missing file, is logged and the items gathered so far
	 * are returned.
	 */
	public List readHistory(String strUserJID)
	{
		List msgs = new ArrayList();
		File path = new File(Environment.getExternalStorageDirectory(), historyPath);
		File filepath = new File(path, StringUtils.parseBareAddress(strUserJID));
		// Only the directory's readability is checked; a missing file still throws
		// FileNotFoundException below, which the catch turns into an empty result.
		boolean canRead = path.canRead();
		try
		{
			if (canRead)
			{
				FileReader reader = new FileReader(filepath);
				StringBuilder sb = new StringBuilder();
				int content;
				// Reads one character at a time and buffers until a record terminator. Characters
				// after the last terminator are never parsed.
				while ((content = reader.read()) != -1)
				{
					// Character code 1 ends a record. Inside it, character code 2 separates the
					// fields.
					if (content == 1) {
						String fullMsg = sb.toString();
						StringTokenizer fields = new StringTokenizer(fullMsg,"\02");
						// StringTokenizer skips empty fields, so a record with any empty field
						// counts fewer than four tokens and is dropped whole, as is any record
						// with more fields.
						if ( fields.countTokens() == 4 ) {
							String date = fields.nextToken();
							String who = fields.nextToken();
							String what = fields.nextToken();
							String direction = fields.nextToken();
							Date parsedDate = null;
							try {
								// A date that fails to parse is logged, and the item is still
								// created with a null timestamp.
								parsedDate = format.parse(date);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							// Direction "1" is a text message; "2" is a picture; any other value
							// drops the record.
							if ("1".equals(direction)) {
								String senderName;
								// A sender written with "//" keeps only the part before it. For
								// example "bob@host//x" becomes "bob@host", and because that
								// contains '@' the nickname comes from that user's vCard.
								if (who.indexOf("//")!=-1) {
									senderName = who.split("//")[0];
									if (senderName.indexOf('@')!=-1) {
										senderName = UIutils.getVCard(this,mXmppFacade,senderName).getNickName();
									}
									MessageText msg = new MessageText(new Contact(who).getJID(),senderName, what, false, parsedDate);
									msgs.add(msg); 
								} else if (who.indexOf('@')!=-1) {
									senderName = contactVCard.getNickName();
									if (senderName == null) {
										senderName = who;
									}
									MessageText msg = new MessageText(new Contact(who).getJID(),senderName, what, false, parsedDate);
									msgs.add(msg); 
								} else {
									senderName = mySelfName;
									if (senderName == null) {
										senderName = who;
									}
									MessageText msg = new MessageText(who,senderName, what, false, parsedDate);
									msgs.add(msg);									
								}
							} else if ("2".equals(direction)) {
								// The record's message field holds only the picture's file name.
								String filePath = PICTURE_DIR_PATH+"/"+what;
								File pictureFile = new File(filePath);
								// Pictures that are missing or under ten bytes long are skipped
								// entirely, so they show no row at all.
								if (pictureFile.exists() && pictureFile.length()>=10) {
									String senderName;
									if (who.indexOf("//")!=-1) {
										senderName = who.split("//")[0];
										if (senderName.indexOf('@')!=-1) {
											senderName = UIutils.getVCard(this,mXmppFacade,senderName).getNickName();
										}
										// A card without a nickname leaves the sender's own name.
										if (senderName == null) {
											senderName = StringUtils.parseName(who);
										}
										// An empty name, for example from an empty nickname
										// setting, falls back to the contact's name.
										if ("".equals(senderName)) {
											senderName =  mContact.getName();
										}
										MessagePicture msg = new MessagePicture(who,senderName, filePath, parsedDate);
										msgs.add(msg); 
									} else if (who.indexOf('@')!=-1) {
										senderName = contactVCard.getNickName();
										if (senderName == null) {
											senderName = who;
										}
										String fromBareJid = new Contact(who).getJID();
										if ("".equals(senderName)) {
											senderName =  mContact.getName();
										}
										MessagePicture msg = new MessagePicture(fromBareJid,senderName, filePath, parsedDate);
										msgs.add(msg); 
									} else {
										senderName = mySelfName;
										if (senderName == null) {
											senderName = who;
										}
										if ("".equals(senderName)) {
											senderName =  mContact.getName();
										}
										MessagePicture msg = new MessagePicture(who,senderName, filePath, parsedDate);
										msgs.add(msg);									
									}
								}
							}
						}
						// Clears the buffer whether or not the record was used, so the next record
						// starts empty.
						sb.delete(0,sb.length());
					} else {
						sb.append((char)content);
					}
				}
				// Reached only when reading ends without an exception.
				reader.close();
			}
		}
		catch (IOException ioe)
		{
			Log.e(TAG, "Error read chat history", ioe);
		}
		return msgs;
	}
    /**
     * Created as the activity is built, on the main thread, so posted runnables run on the UI
     * thread.
     */
    private Handler mHandler = new Handler();
	private final ServiceConnection mServConn = new CoWorkServiceConnection();
	private class CoWorkServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			
			try {
				// The user info is fetched once per activity instance and reused on later
				// reconnects.
				if(userInfo==null){
					userInfo = mXmppFacade.getUserInfo();
				}
				g_strSelfJID = userInfo.getJid();
			} catch (RemoteException e) {
				e.printStackTrace();
			}	
			// Only a task that has never run is executed; after a pause and resume the finished
			// task is left alone.
			if (mLoadWaitAsyncTask.getStatus() == AsyncTask.Status.PENDING) {
	        	mLoadWaitAsyncTask = mLoadWaitAsyncTask.execute(mXmppFacade);			
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only LOAD_WAIT_DIALOG is known; any other id gets null. The dialog can be cancelled by
		// the user.
		return (id == LOAD_WAIT_DIALOG) ? ProgressDialog.show(this, "聊天记录",
				"正在打开聊天记录，请稍等...", true, true) : null;
	}
	
	/**
	 * Shows the wait dialog, loads the vCard and transcript in the background, then hides the
	 * dialog and sets the title.
	 */
	public class LoadWaitAsyncTask extends AsyncTask<IXmppFacade, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			CChatHistoryUI.this.showDialog(LOAD_WAIT_DIALOG);
		}

		@Override
		protected Boolean doInBackground(IXmppFacade... params) {
			Boolean result = Boolean.TRUE;
			// The facade passed to execute is used here, so the vCard load does not depend on the
			// field a disconnect may clear.
			IXmppFacade xmppFacade = params[0];

			
			// The vCard must be loaded before the transcript is read, because readHistory takes
			// the contact's nickname from contactVCard.
			contactVCard = UIutils.refVCard(CChatHistoryUI.this,xmppFacade, mContact.getJID());	
			
			try {
				playRegisteredTranscript();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The result is always TRUE, so onPostExecute always hides the dialog.
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result.booleanValue()) {
				try {
					// dismissDialog throws IllegalArgumentException when the dialog was never
					// shown through showDialog; that case is ignored.
					CChatHistoryUI.this.dismissDialog(LOAD_WAIT_DIALOG);
				} catch (IllegalArgumentException iae) {
				}
				// The list contents were already swapped through mHandler; this refreshes the rows
				// once more after loading.
				mMessagesListAdapter.notifyDataSetChanged();
				mContactNameTextView.setText(" 消息记录");
			}
		}
	}
	/**
	 * Turns live messages from the contact's chat into rows, appended on the UI thread.
	 */
	private class OnMessageListener extends IMessageListener.Stub {
		@Override
		public void processMessage(IChat chat, final Message msg) throws RemoteException {
			// Messages from any other bare address add no row, though the scroll below still runs.
			final String fromBareJid = StringUtils.parseBareAddress(msg.getFrom());
			if (mContact.getJID().equals(fromBareJid)) {
				mHandler.post(new Runnable() {	
					@Override
					public void run() {
						if (msg.getType() == Message.MSG_TYPE_ERROR) {
							mListMessages.add(new MessageText(fromBareJid, mContact.getName(), msg.getBody(), true, msg.getTimestamp() ));
							mMessagesListAdapter.notifyDataSetChanged();
						} else if (msg.getBody() != null) {
							MessageText lastMessage = null;
							if (mListMessages.size() != 0) {
								lastMessage = mListMessages.get(mListMessages.size() - 1);
							}
							
							if (lastMessage != null && lastMessage.getBareJid().equals(fromBareJid)) {
								mListMessages.add(new MessageText(fromBareJid, mContact.getName(), msg.getBody(), false, msg.getTimestamp() ));
							} else {
								if (msg.getBody() != null) {
									mListMessages.add(new MessageText(fromBareJid, mContact.getName(), msg.getBody(), false, msg.getTimestamp() ));
								}
							}
							mMessagesListAdapter.notifyDataSetChanged();
						}
					}
				});
			}
			// Selecting the position one past the last row scrolls the list to its end after the
			// posted add.
			mMessagesListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mMessagesListView.setSelection(mListMessages.size());
				}
			}, 0);
		}

		@Override
		public void stateChanged(IChat chat) throws RemoteException {
			final String state = chat.getState();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					String text = null;
					if ("active".equals(state)) {
						text = getString(R.string.chat_state_active);
					} else if ("composing".equals(state)) {
						text = getString(R.string.chat_state_composing);
					} else if ("gone".equals(state)) {
						text = getString(R.string.chat_state_gone);
					} else if ("inactive".equals(state)) {
						text = getString(R.string.chat_state_inactive);
					} else if ("paused".equals(state)) {
						text = getString(R.string.chat_state_active);
					}
					mContactChatState.setText(text);
				}
			});
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mContactChatState.setText("");
				}
			}, 2000);
		}
		@Override
		public void processMUCMessage(IChatMUC chat, Message msg) throws RemoteException {
		}
		
	}
	private final List<MessageText> mListMessages = new ArrayList<MessageText>();
	private MessagesListAdapter mMessagesListAdapter = new MessagesListAdapter();
    /**
     * Builds one row per item. A row's layout and name color depend on the item's class and on
     * whether the sender is this account.
     */
    private class MessagesListAdapter extends BaseAdapter {
        public MessagesListAdapter() {
        }

        @Override
        public int getCount() {
        	return mListMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mListMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		View rowView = null;    		
    		Object item =  mListMessages.get(position); 
    		// Voice rows reuse the recycled view only when its tag holds the same direction,
    		// because incoming and outgoing voice use different layouts.
    		if (item instanceof MessageVoice) {
    			final MessageVoice message = (MessageVoice) item;
    			CChat.ViewHolder holder = null;
				if (convertView != null && convertView.getTag() != null) {
					holder = (CChat.ViewHolder) convertView.getTag();
					if (holder.direction == message.getDirection()) {
						rowView = convertView;
					}
				}
				if (rowView == null) {
					holder = new CChat.ViewHolder();
					LayoutInflater inflater = getLayoutInflater();
					// Direction 0 uses the incoming layout; any other value uses the outgoing one.
					if (message.getDirection()==0) {
						holder.direction=0;
						rowView = inflater.inflate(R.layout.chat_voice_from, null);
					} else {
						holder.direction=1;
						rowView = inflater.inflate(R.layout.chat_voice_to, null);
					}
					holder.text = (TextView) rowView.findViewById(R.id.chatmessagevoice);
					holder.date = (TextView) rowView.findViewById(R.id.chatmessagedate);
					holder.name = (TextView) rowView.findViewById(R.id.chatmessagename);
					rowView.setTag(holder);
				}
				// The row shows the clip's length as seconds with an "s" suffix.
				holder.text.setText(message.getTime() + "s");
				holder.date.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date()));
				holder.name.setText(message.getNickName());
				// A nickname equal to the local part of this account's JID marks the row as our
				// own.
				if (message.getNickName().equals(StringUtils.parseName(g_strSelfJID))) {
					holder.name.setTextColor(getResources().getColor(R.color.blue_you));
				} else {
					holder.name.setTextColor(getResources().getColor(R.color.green_my));
				}
    		} else if (item instanceof MessageText) {
    			MessageText message = (MessageText) item;
    			LayoutInflater inflater = getLayoutInflater();
    			 // Text rows inflate a new view each time, ignoring convertView, so a recycled
    			 // voice view never ends up holding text.
    			 rowView = inflater.inflate(R.layout.chat_msg_row, null);
                    
                TextView msgName = (TextView) rowView.findViewById(R.id.chatmessagename);
                msgName.setText(message.getName());
                // A value with no resource is a plain id: green when it is the local part of our
                // own JID or empty, blue otherwise. A value with a resource is green only when
                // that resource equals our local name.
                if ( StringUtils.parseResource(message.getBareJid()).equals("")) {
                	if (message.getBareJid().equals(StringUtils.parseBareAddress(g_strSelfJID).split("@")[0]) || message.getBareJid().equals("") ) {
                		msgName.setTextColor(getResources().getColor(R.color.green_my));
                	} else {
                		msgName.setTextColor(getResources().getColor(R.color.blue_you));
                	}
    			} else if (StringUtils.parseResource(message.getBareJid()).equals(StringUtils.parseName(g_strSelfJID))) {
                    msgName.setTextColor(getResources().getColor(R.color.green_my));
                } else {
                    msgName.setTextColor(getResources().getColor(R.color.blue_you));
                }
                msgName.setError(null);

                TextView msgText = (TextView) rowView.findViewById(R.id.chatmessagetext);
                msgText.setTextColor(Color.BLACK);                                                       
                //解析表情字串
    			msgText.setText(UIutils.addSmileySpans(CChatHistoryUI.this, message.getMessage()));
                // Registers each message view for the activity's context menu.
                registerForContextMenu(msgText);
                TextView msgDate = (TextView) rowView.findViewById(R.id.chatmessagedate);
                
                String date;
    			// Messages from today show only the time; older ones show a short date with the
    			// time.
    			if (DateFormat.getDateInstance().format(new Date()).equals(DateFormat.getDateInstance().format(message.getTimestamp()))) {
    				date = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(message.getTimestamp());
    			} else {
    				date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(message.getTimestamp());
    			}
    			msgDate.setText(date);

                // An error item replaces the sender name with a red error label and sets an error
                // marker on it.
                if (message.isError()) {
                    String err = getString(R.string.chat_error);
                    msgName.setText(err);
                    msgName.setTextColor(Color.RED);
                    msgName.setError(err);
                }
    		} else if (item instanceof MessagePicture) {
    			final MessagePicture message = (MessagePicture)item;
    			LayoutInflater inflater = getLayoutInflater();
   			 	rowView = inflater.inflate(R.layout.chat_picture, null);
                    
   			 	TextView msgName = (TextView) rowView.findViewById(R.id.chatmessagename);
   			 	msgName.setText(message.getNickName());
   			 	if (message.getNickName().equals(StringUtils.parseName(g_strSelfJID))) {
               		msgName.setTextColor(getResources().getColor(R.color.green_my));
               	} else {
               		msgName.setTextColor(getResources().getColor(R.color.blue_you));
               	}
   			 	msgName.setError(null);
   			 
   			 	ImageView imageView = (ImageView) rowView.findViewById(R.id.chatmessagepicture);
   			 	String imageFilePath = message.getPictureFilePath();
				// A cached bitmap skips the decode. On a miss the file is decoded scaled down and
				// then cached.
				Bitmap bmp = bmpCacher.get(imageFilePath);				
				FileInputStream fis = null;
				if (bmp != null) {
					imageView.setImageBitmap(bmp);
				} else {
					try {
						fis = new FileInputStream(imageFilePath);
						FileDescriptor fd = fis.getFD();
						
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// This first pass only reads the image size into opts, allocating no
						// pixels; computeSampleSize uses that size.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFileDescriptor(fd, null, opts);
						
						// The second decode uses the computed inSampleSize, so large photos are
						// decoded as smaller thumbnails.
						opts.inSampleSize = BitmapUtils.computeSampleSize(opts, 80 ,16384);
						opts.inJustDecodeBounds = false;
						bmp = BitmapFactory.decodeStream(fis, null, opts);
						imageView.setImageBitmap(bmp);
						bmpCacher.put(imageFilePath, bmp);
					} catch (FileNotFoundException e) {
						Log.e(TAG, "", e);
					} catch (IOException e) {
						Log.e(TAG, "", e);
					} finally {
						// Putting this in a finally block cause we have to close that stream
						// in all paths.
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException ioe) {}
						}
					}
				}
				// Tapping the thumbnail opens the full image in the gesture viewer, passing the
				// file path as an extra.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CChatHistoryUI.this, CGestureImageView.class);
						intent.putExtra("imageFilePath", message.getPictureFilePath());
			            startActivity(intent);
					}
				});				
				registerForContextMenu(imageView);
				TextView msgDate = (TextView) rowView.findViewById(R.id.chatmessagedate);
                
                String date;
    			if (DateFormat.getDateInstance().format(new Date()).equals(DateFormat.getDateInstance().format(message.getTimestamp()))) {
    				date = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(message.getTimestamp());
    			} else {
    				date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(message.getTimestamp());
    			}
    			msgDate.setText(date);
   			 
    		}
            return rowView;
        }
    }
    /**
     * One text row: sender id, display name, body, error flag and timestamp.
     */
    static class MessageText {
        private String mBareJid;
        private String mName;
        private String mMessage;
        private boolean mIsError;
        private Date mTimestamp;
        /**
         * Both shorter constructors leave the timestamp null.
         */
        public MessageText(String bareJid, String name, String message) {
            mBareJid = bareJid;
            mName = name;
            mMessage = message;
            mIsError = false;
        }
        public MessageText(String bareJid, String name, String message, boolean isError) {
            mBareJid = bareJid;
            mName = name;
            mMessage = message;
            mIsError = isError;
        }
        public MessageText(String bareJid, String name, String message, boolean isError, Date date) {
            mBareJid = bareJid;
            mName = name;
            mMessage = message;
            mIsError = isError;
            mTimestamp = date;
        }
        public String getBareJid() {
            return mBareJid;
        }
        public String getName() {
            return mName;
        }
        public String getMessage() {
            return mMessage;
        }
        public void setBareJid(String bareJid) {
            mBareJid = bareJid;
        }
        public void setName(String name) {
            mName = name;
        }
        public void setMessage(String message) {
            mMessage = message;
        }
        public boolean isError() {
            return mIsError;
        }
        public void setTimestamp(Date date) {
        	mTimestamp = date;
        }
        public Date getTimestamp() {
        	return mTimestamp;
        }
    }
    
    /**
     * Filled in onServiceConnected from the service's user info; row coloring compares senders
     * with it.
     */
    private String g_strSelfJID;
	private UserInfo userInfo;
}
