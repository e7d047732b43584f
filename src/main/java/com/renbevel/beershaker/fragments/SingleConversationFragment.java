/*
 * Shows one chat thread with a single contact and lets the user send and delete messages in it.
 * newInstance packs the contact's login, name and Facebook id into arguments, and onCreateView
 * reads them back. onCreateView then loads the thread from MessageDatabaseHandler, marks it read
 * and binds it to ConversationAdapter. Sent messages go to ServerTransfer first, then into the
 * database, then onto the adapter. Incoming messages arrive through a local broadcast receiver
 * that is registered in onResume and unregistered in onPause, so the list only grows live while
 * the fragment is resumed.
 */
package com.renbevel.beershaker.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.BeerShakerMessage;
import com.renbevel.beershaker.utils.FacebookImageLoader;
import com.renbevel.beershaker.utils.MessageDatabaseHandler;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.ServerTransfer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleConversationFragment extends SherlockFragment {

	EditText writeMessageEditText;
	String userLogin;
	String userName;
	String userFbId;
	
	BeerShakerApp appState;
	MessageDatabaseHandler db;
	ArrayList<BeerShakerMessage> messageList;
	ConversationAdapter adapter;
	
	ServerTransfer serverTransfer;
	NetworkConnectionTester networkConnectionTester;
	FacebookImageLoader mImageLoader;
	
	/**
	 * Builds the fragment with its contact details stored as arguments, under the same keys
	 * onCreateView reads, so they are restored when the system recreates the fragment.
	 */
	public static SingleConversationFragment newInstance(String userName, String userLogin, String userFbId) 
	{ 
		SingleConversationFragment f = new SingleConversationFragment();
		Bundle args = new Bundle();
		args.putString("UserLogin", userLogin);
		args.putString("UserName", userName);
		args.putString("UserFbId", userFbId);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_single_conversation, container, false);
		
		// Each field falls back to null when no arguments were set; a null userFbId is later
		// stored as an empty string when sending.
		userLogin = getArguments() != null ? getArguments().getString("UserLogin") : null;
		userName = getArguments() != null ? getArguments().getString("UserName") : null;
		userFbId = getArguments() != null ? getArguments().getString("UserFbId") : null;
		
		appState = ((BeerShakerApp) getActivity().getApplication());
		
		networkConnectionTester = new NetworkConnectionTester();
		// The listener is attached before anything can show the no-connection dialog, so its
		// buttons always have a handler.
		setNetworkConnListener();
	 	
	 	serverTransfer = new ServerTransfer();
	 	setServerTransfer();
	 	
	 	TextView tab = (TextView)view.findViewById(R.id.singleConversationPersonName);
	 	tab.setText(userName);
	 	
	 	writeMessageEditText = (EditText)view.findViewById(R.id.singleConversationEditText);
	 	
	 	// Only the IME send action sends, but the keyboard is hidden on every editor action;
	 	// returning false lets the default editor handling run as well.
	 	writeMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
		   @Override
		   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		       if(actionId == EditorInfo.IME_ACTION_SEND)
		           sendMessageClicked();
		       
		       InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		       imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		      
		       return false;
		   }
		});
	 	
	 	Button sendMessageButton = (Button)view.findViewById(R.id.singleConversationButton);
	 	sendMessageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendMessageClicked();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
			}
		});
	 
	 	mImageLoader = new FacebookImageLoader(getActivity());
	 	
	 	db = new MessageDatabaseHandler(getActivity());
	 	// Every message in this thread is marked read as soon as it is opened, and the app-wide
	 	// new-message flag is cleared only when no unread messages remain in any conversation.
	 	messageList = db.getSingleConversation(userLogin);
	 	
	 	for(int i=0; i<messageList.size(); i++) {
	 		db.setMessageRead(messageList.get(i));
	 	}
	 	
	 	if(db.getUnreadMessagesCount() == 0) 
	 		appState.isNewMessage = false;
	 	
	 	ListView messagesListView = (ListView)view.findViewById(R.id.conversationListView);

	 	// Together these keep the newest message at the bottom and scroll to it whenever the
	 	// adapter gains an item.
	 	messagesListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	 	messagesListView.setStackFromBottom(true);
	 	
	 	messagesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				BeerShakerMessage message = (BeerShakerMessage)parent.getItemAtPosition(position);
	    		// The database id identifies the row to delete, and the list position identifies
	    		// the adapter item to remove.
	    		showDeleteMessageAlert(message.contactPersonName, message.id, position);
				return true;
			}
		});
	 	
	 	adapter = new ConversationAdapter(getActivity(), android.R.layout.simple_list_item_1, messageList);
 		messagesListView.setAdapter(adapter);
 		
		return view;
	}
	
	/**
	 * Does nothing when the field is empty, and shows the short no-connection dialog when the app
	 * flags the network as down.
	 */
	private void sendMessageClicked()
    {	
    	String messageContent = writeMessageEditText.getText().toString();
    
    	if(messageContent != null && !messageContent.equals("")) {
    		if(appState.networkConnected) {
    			// The timestamp is kept as a string of epoch milliseconds; getView parses it back
    			// with Long.parseLong to display it.
    			Long tsLong = System.currentTimeMillis();
		    	String time = tsLong.toString();
		    	
		    	BeerShakerMessage newMessage = new BeerShakerMessage();
		    	// A missing Facebook id becomes "" because getView tests contactPersonFb against
		    	// the empty string.
		    	if(userFbId == null)
		    		newMessage = new BeerShakerMessage("sended", userLogin, userName, "", "read", messageContent, time);
		    	else
		    		newMessage = new BeerShakerMessage("sended", userLogin, userName, userFbId, "read", messageContent, time);
		    	// The field is cleared before the upload, so the text survives only in
		    	// messageContent, the new message and the database row.
		    	writeMessageEditText.setText("");
		    	
		    	serverTransfer.sendMessageToUser(getActivity(), appState.userName, appState.apiKey, userLogin, messageContent, time);
		    	
		    	// The message is stored as already "read" and "sended", so it never raises the
		    	// unread count and getView draws it as the user's own.
		    	db.addMessage(newMessage);
				
				adapter.add(newMessage);
				adapter.notifyDataSetChanged();
	    	} else {
	    		networkConnectionTester.showShortNoConnectionDialog(getActivity(), "sendMessage");
	    	}
    	}
    }

	/**
	 * The dialog only acts on "yes": it deletes by id from the database and then drops the adapter
	 * item at the position captured at long-press.
	 */
	private void showDeleteMessageAlert(String name, final int id, final int position) 
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setMessage(R.string.activity_message_box_deleteMessage);
		alert.setIcon(android.R.drawable.ic_dialog_alert);

		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				db.deleteMessage(id);
				
				adapter.remove(adapter.getItem(position));
				adapter.notifyDataSetChanged();
			}
		});
		
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}
	
	private void setServerTransfer() {
		serverTransfer.setRespondListener(new ServerTransfer.RespondListener()
		{
			@Override
			public void onReceive(JSONObject jSON)
			{
				// Responses are ignored once the fragment is detached, because getResources needs
				// an attached fragment; any JSON parsing error is swallowed.
				if(jSON != null && isAdded()) {
    				String sendMessageTAG = getResources().getString(R.string.TAG_sendMessageToUser);
	    			try {
	    				if(jSON.getString("TAG").equals(sendMessageTAG)) {
	    					jSON.getInt("Status");
	    				}
	    			} catch (JSONException e) {
					}
    			}
			}
		});
	}

	private void setNetworkConnListener() 
	{	
		networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener()
		{
			@Override
			public void onConnSettingsClicked() {
				// Opens the system settings screen through the activity with request code 1, so
				// any result goes to the activity rather than this fragment.
				final Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
				getActivity().startActivityForResult(intent, 1);
				
			}
			
			@Override
			public void onConnRepeatClicked() {	}
			
			@Override
			public void onConnEnabled() { }
			
			@Override
			public void onConnDialog() { }

			@Override
			public void onConnCancelClicked() {
				// Cancel dismisses the dialog the tester itself keeps in its alert field.
				networkConnectionTester.alert.dismiss();
			} 
		});
	}
	
	/**
	 * Reacts only to broadcasts for the contact on screen. It reads the newest stored message from
	 * that login out of the database instead of from the intent extras.
	 */
	private BroadcastReceiver messageFromUserUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
	    {
			if(intent.getAction().equals("MessageFromUser"))
			{
				String receivedUserLogin = intent.getStringExtra("UserLogin");
				
				if(receivedUserLogin.equals(userLogin)) {
					BeerShakerMessage newMessage = db.getLastMessageByUser(receivedUserLogin);
					// Because the thread is open, the new message is marked read at once, and the
					// global new-message flag is recalculated the same way as in onCreateView.
					db.setMessageRead(newMessage);
					
					if(db.getUnreadMessagesCount() == 0) 
				 		appState.isNewMessage = false;
					
					adapter.add(newMessage);
					adapter.notifyDataSetChanged();
				}
			}
	    }
	};
	
	/**
	 * Renders each message as a chat bubble: the user's own messages are on one side with their
	 * own photo, and the contact's messages show the contact's photo.
	 */
	public class ConversationAdapter extends ArrayAdapter<BeerShakerMessage> 
    {
	    private ArrayList<BeerShakerMessage> messages;

	    public ConversationAdapter(Context context, int textViewResourceId, ArrayList<BeerShakerMessage> messages) 
	    {
	            super(context, textViewResourceId, messages);
	            this.messages = messages;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	            View view = convertView;
	            // A new row is inflated on every call rather than reusing convertView, so each row
	            // starts from the layout's default visibility and bubble placement.
	            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.listview_row_single_conversation, null);
                
    			BeerShakerMessage message = adapter.getItem(position);
    			
                if (message != null) 
                {
                        TextView nameAndTime = (TextView)view.findViewById(R.id.messageBoxNameAndTime);
                        TextView text = (TextView)view.findViewById(R.id.messageBoxMessage);
                        ImageView photo = (ImageView)view.findViewById(R.id.messageBoxProfilePhoto);
                        ImageView photoMy = (ImageView)view.findViewById(R.id.messageBoxProfilePhotoMy);
                        View photoLayout = view.findViewById(R.id.messageBoxProfilePhotoView);
                        View photoMyLayout = view.findViewById(R.id.messageBoxProfilePhotoMyView);
                        View bubble = view.findViewById(R.id.messageBoxBubble);
                        
                        if(text != null)
                            text.setText(message.content);
                        
                        // For "sended" messages the contact's photo column is hidden, and the blue
                        // bubble is anchored to the left of the user's own photo column.
                        if(message.type.equals("sended"))
                        {
                        	if(photo != null) {
                        		photo.setVisibility(View.GONE);
                        		photoLayout.setVisibility(View.GONE);
                        		bubble.setBackgroundResource(R.drawable.bubble_blue);
                        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bubble.getLayoutParams();
                        		params.addRule(RelativeLayout.LEFT_OF, R.id.messageBoxProfilePhotoMyView);
                        		bubble.setLayoutParams(params);
                        	}
                        	
                        	if(photoMy != null) {
                        		photoMy.setVisibility(View.VISIBLE);
                        		photoMyLayout.setVisibility(View.VISIBLE);
                        		// The default avatar is set first, so it stays visible until the
                        		// Facebook image loader replaces it.
                        		photoMy.setImageResource(R.drawable.avatar_solo);
                        		
                        		// The user's own photo loads only when the user has a Facebook id.
                        		if(appState.fbId != null && !appState.fbId.equals("")) {
                        			mImageLoader.load(appState.fbId, photoMy);
                        		}
                        		
                        	}
                        	
                        	if(nameAndTime != null) {
                        		Date date = new Date(Long.parseLong(message.time));
                        		// Formats the epoch-millisecond string as day, month and year,
                        		// then hours and minutes, with several spaces between the two.
                        		DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy   HH:mm");
                        		String time = formatter.format(date);
                        		
                        		nameAndTime.setText(time);
                        	}
                        }
                        else
                        {
                        	if(photo != null) {
                        		// The default avatar is replaced by the contact's Facebook photo
                        		// when one is known. For the "BeerShaker" login it is set to the
                        		// launcher icon after the load is requested.
                        		photo.setImageResource(R.drawable.avatar_solo);
                        		
                        		if(!message.contactPersonFb.equals("")) {
                        			mImageLoader.load(message.contactPersonFb, photo);
                        		}
                        		
                        		if(message.contactPersonLogin.equals("BeerShaker")) {
                        			photo.setImageResource(R.drawable.ic_launcher);
                        		}
                        	
                        		if(nameAndTime != null) {
                        			Date date = new Date(Long.parseLong(message.time));
                        			DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy   HH:mm");
                        			String time = formatter.format(date);
                        			
                        			nameAndTime.setText(time);
                        		}
                        	}
                        }
                }
                
                return view;
	    }
	}
	
	@Override
	public void onResume() 
	{	
		// Registration is paired with the unregister in onPause, so messages are only appended
		// while this fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageFromUserUpdateReceiver, new 
	            IntentFilter("MessageFromUser"));
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{	
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageFromUserUpdateReceiver);
		
		// Hides the soft keyboard when leaving, since it can be left open by the edit field.
		if(writeMessageEditText != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(writeMessageEditText.getWindowToken(), 0);
		}
		
		super.onPause();
	}
	
	/**
	 * The listener is held in a static field, so one listener is shared by every instance of this
	 * fragment.
	 */
	static ListItemClickedListener listItemClickedListener = null;
	public void setListItemClickedListener(ListItemClickedListener listener) {listItemClickedListener = listener;}
	public interface ListItemClickedListener {
	    public void onClick(int pos);
	}
}
