/*
 * Lists the stored conversations, read once from the message database when the view is created.
 * Each row shows the contact's name, the message text and a profile photo. A tap passes the
 * contact's name, login and Facebook id to the static listener. A long press asks for
 * confirmation, then deletes that login's conversation from the database and drops the row from
 * the list.
 */
package com.renbevel.beershaker.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.BeerShakerMessage;
import com.renbevel.beershaker.utils.FacebookImageLoader;
import com.renbevel.beershaker.utils.MessageDatabaseHandler;
import com.renbevel.beershaker.utils.TypefaceSpan;

import java.util.ArrayList;

public class ConversationListFragment extends SherlockFragment {
	MessageDatabaseHandler db;
	BeerShakerApp appState;
	ConversationAdapter adapter;
	ArrayList<BeerShakerMessage> messageList;
	FacebookImageLoader mImageLoader;
	
	/**
	 * Static, so the last listener set is shared by every instance.
	 */
	static ListItemClickedListener listItemClickedListener = null;   
	public interface ListItemClickedListener {
        void onClick(String name, String login, String fbId);
    }
	
	public void setListItemClickedListener(ListItemClickedListener listener) {
		listItemClickedListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
		appState = ((BeerShakerApp)getActivity().getApplication());
		mImageLoader = new FacebookImageLoader(getActivity());
		
		db = new MessageDatabaseHandler(getActivity());
		// Loaded only here, so messages that arrive later show up only once the view is created
		// again.
		messageList = db.getAllConversations();
		ListView messagesListView = (ListView) view.findViewById(R.id.conversationListView);
		
		messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				BeerShakerMessage message = (BeerShakerMessage) adapter.getItemAtPosition(position);
		    	listItemClickedListener.onClick(message.contactPersonName, message.contactPersonLogin, message.contactPersonFb);
			}				
		});
		messagesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View arg1, int position,	long arg3) {
				BeerShakerMessage message = (BeerShakerMessage) adapter.getItemAtPosition(position);
				showDeleteConversationAlert(message.contactPersonName.toString(), message.contactPersonLogin.toString(), position);
				// Returning true consumes the long press, so a plain click is not also delivered.
				return true;
			}
		});
		
		adapter = new ConversationAdapter(getActivity(), android.R.layout.simple_list_item_1, messageList);
		messagesListView.setAdapter(adapter);
		return view;
	}
	
	/**
	 * The position is captured when the dialog opens and used as it stands when Yes is pressed.
	 */
	private void showDeleteConversationAlert(String name, final String login, final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.activity_message_box_deleteConversation);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {   			
   			@Override
   			public void onClick(DialogInterface dialog, int which) {
   				// Deletes by login, so every stored message with that contact goes, not just the
   				// row's own message.
   				db.deleteConversation(login);
   				BeerShakerMessage messageToRemove = adapter.getItem(position);
   				// ArrayAdapter removes from the list it was given, which is messageList; the
   				// adapter's own messages field points to that same list, so getView stays in step.
   				adapter.remove(messageToRemove);
   				adapter.notifyDataSetChanged();
   			}
   		});
        builder.setNegativeButton(R.string.no, null);
        builder.show();
	}
	
	public class ConversationAdapter extends ArrayAdapter<BeerShakerMessage> 	{
        private ArrayList<BeerShakerMessage> messages;
        
        public ConversationAdapter(Context context, int textViewResourceId, ArrayList<BeerShakerMessage> messages) {
                super(context, textViewResourceId, messages);
                // Same list object as the one held by super, so removals done through the adapter
                // show here too.
                this.messages = messages;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {                
              LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              View v = vi.inflate(R.layout.listview_row_conversation_list, null);

              BeerShakerMessage message = messages.get(position);
              if(message != null) {
            	  TextView messageBoxName = (TextView) v.findViewById(R.id.messageBoxName);
                  TextView messageBoxLastMessage = (TextView) v.findViewById(R.id.messageBoxLastMessage);
                  ImageView messageBoxProfilePhoto = (ImageView) v.findViewById(R.id.messageBoxProfilePhoto);
                  
                  if(messageBoxName != null){
        				SpannableString sString = new SpannableString(message.contactPersonName);
        				sString.setSpan(new TypefaceSpan(getActivity(), "segoeui"), 0, sString.length(), 0);
        				sString.setSpan(new StyleSpan(Typeface.BOLD), 0, sString.length(), 0); 
        				sString.setSpan(new ForegroundColorSpan(0xFF333333), 0, sString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                  		messageBoxName.setText(sString);
                  }
                  
                  if(messageBoxLastMessage != null){                	  
                	  	SpannableString sString2 = new SpannableString(message.content);
                	  	sString2.setSpan(new TypefaceSpan(getActivity(), "segoeui"), 0, sString2.length(), 0);                		
                	  	sString2.setSpan(new ForegroundColorSpan(0xFF333333), 0, sString2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                	  	messageBoxLastMessage.setText(sString2);
                	  	// Only unread rows get the highlight; every row is a fresh view, so the
                	  	// others keep the layout's default background.
                	  	if(message.status.equals("unread"))
                	  		v.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_color_element_background));                  
                  }
                  
                  if(messageBoxProfilePhoto != null){
                      // The default icon is shown first, then replaced by a loaded photo or the
                      // launcher icon where one applies.
                      messageBoxProfilePhoto.setImageResource(R.drawable.ic_basic_profile_icon);
                      // One database query per row: the photo is requested only when the latest
                      // stored message for this login has a non-empty Facebook id, yet the id
                      // loaded is the one on the row's own message.
                      BeerShakerMessage lastMessage = db.getLastMessageByUser(message.contactPersonLogin);
                      if(!lastMessage.contactPersonFb.equals("")){
                    	  mImageLoader.load(message.contactPersonFb, messageBoxProfilePhoto);
                      }  
                      // The "BeerShaker" login gets the app's launcher icon, set after the load
                      // request.
                      if(message.contactPersonLogin.equals("BeerShaker"))
                    	  messageBoxProfilePhoto.setImageResource(R.drawable.ic_launcher); 
                  }
              }
              return v;
        }
    }
	
}
