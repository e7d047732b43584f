/*
 * Builds the user-home side menu as rows of an icon and a title. The mailbox row shows one of two
 * variants, chosen by appState.isNewMessage when the view is created. Each tap first notifies the
 * static listener, then branches on the row's string resource id. Depending on the row, it starts
 * an app screen, opens an external page, or asks to confirm logout. The invite row needs
 * appState.networkConnected; otherwise NetworkConnectionTester shows a dialog whose button
 * handlers setNetworkConnListener installs before any click can happen.
 */
package com.renbevel.beershaker.menufragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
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
import com.renbevel.beershaker.activities.BrowseClubsActivity;
import com.renbevel.beershaker.activities.HelpActivity;
import com.renbevel.beershaker.activities.MessageBoxActivity;
import com.renbevel.beershaker.activities.RandomPersonActivity;
import com.renbevel.beershaker.activities.StampsActivity;
import com.renbevel.beershaker.activities.StartingLogoActivity;
import com.renbevel.beershaker.activities.TutorialActivity;
import com.renbevel.beershaker.utils.NetworkConnectionTester;

public class UserHomeMenuFragment extends SherlockFragment {
	BeerShakerApp appState;
	NetworkConnectionTester networkConnectionTester;
	
	public interface MenuListItemClickedListener {
		void onClick();
	}
	
	/**
	 * Static, so one listener is shared by every instance of the menu.
	 */
	static MenuListItemClickedListener listItemClickedListener = null;
	
	public void setListItemClickedListener(MenuListItemClickedListener l) {
		listItemClickedListener = l;
	}
	
	/**
	 * Holds only resource ids. textRes also serves as the key the click handler branches on, so no
	 * two rows may use the same string.
	 */
	private class Item {
		public int textRes;
		public int iconRes;

		public Item(int textRes, int iconRes) {
			super();
			this.textRes = textRes;
			this.iconRes = iconRes;
		}
	}
	
	public class MenuItemAdapter extends ArrayAdapter<Item> {
		public MenuItemAdapter(Context context) {
			// Resource 0 is passed because getView always inflates menu_row itself, so the adapter
			// never uses a default row layout.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled view is given. The icon and title are set on every
			// call, so a reused row always shows the current item.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.menu_row, null);

			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.menuRowIcon);
			icon.setImageResource(getItem(position).iconRes);

			TextView title = (TextView) convertView
					.findViewById(R.id.menuRowTitle);
			title.setText(getItem(position).textRes);
			return convertView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View contentView = inflater.inflate(R.layout.menu_list, null);
		MenuItemAdapter adapter = new MenuItemAdapter(getActivity());
		appState = ((BeerShakerApp)getActivity().getApplication());
		networkConnectionTester = new NetworkConnectionTester();
		
		// Installs the dialog callbacks before any row can be tapped, so the no-connection
		// dialog's buttons already have handlers.
		setNetworkConnListener();
		
		// The order of the add calls sets the row order, with the mailbox first and logout last.
		if (appState.isNewMessage == true)
			adapter.add(new Item(R.string.menu_mailBoxNew, R.drawable.ic_action_mail_box_new));
		else
			adapter.add(new Item(R.string.menu_mailBox, R.drawable.ic_action_mail_box));
		adapter.add(new Item(R.string.menu_stamps, R.drawable.sm_punkty));
		adapter.add(new Item(R.string.menu_invite, R.drawable.sm_zapros));
		adapter.add(new Item(R.string.menu_browseClubs, R.drawable.sm_szukaj_klubow));
		adapter.add(new Item(R.string.menu_facebookFanPage, R.drawable.ic_facebook));
		adapter.add(new Item(R.string.menu_help, R.drawable.sm_pomoc));
		adapter.add(new Item(R.string.menu_logout, R.drawable.sm_log_out));
		ListView listView = (ListView) contentView
				.findViewById(R.id.menuUserHomeList);

		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Runs for every tap, before any branch, so the listener must be set before the
            	// menu is used.
            	listItemClickedListener.onClick();
                Item itemClicked = (Item)parent.getItemAtPosition(position);
                if (itemClicked.textRes == R.string.menu_browseClubs) {
                	Intent intent = new Intent(getActivity(), BrowseClubsActivity.class);
					startActivity(intent);
                } else if (itemClicked.textRes == R.string.menu_mailBox || itemClicked.textRes == R.string.menu_mailBoxNew) {
					Intent intent = new Intent(getActivity(), MessageBoxActivity.class);
					startActivity(intent);
                } else if (itemClicked.textRes == R.string.menu_stamps) {
                	Intent intent = new Intent(getActivity(), StampsActivity.class);
                	startActivity(intent);
                } else if (itemClicked.textRes == R.string.menu_invite) {
                	if (appState.networkConnected) {
	                	Intent intent = new Intent(
	    						getActivity().getApplicationContext(),
	    						RandomPersonActivity.class);
	    				// The extra key is the package name plus ".mode" and carries the value
	    				// "menu".
	    				String packageName = getActivity().getPackageName();
	    				intent.putExtra(packageName + ".mode",
	    						"menu");
	    				startActivity(intent);
                	} else {
                		// With no connection the activity is not started. Instead the tester shows
                		// its short dialog, tagged "randomPerson".
                		networkConnectionTester.showShortNoConnectionDialog(getActivity(), "randomPerson");
                	}
					
                } else if (itemClicked.textRes == R.string.menu_help) {
					Intent intent = new Intent(getActivity(), HelpActivity.class);
					startActivity(intent);
                } else if (itemClicked.textRes == R.string.menu_tutorial) {
                	Intent intent = new Intent(getActivity(), TutorialActivity.class);
					startActivity(intent);
                } else if (itemClicked.textRes == R.string.menu_facebookFanPage) {
                	// Open the page in the Facebook app if installed, otherwise in the browser
                	try {
                		// getPackageInfo throws when the package is not installed, which sends
                		// control to the catch branch. Any exception raised by the startActivity
                		// call inside the try also falls through to the web link.
                		getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);      	
                  
                	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                	    startActivity(intent);      
                	} catch (Exception e) {
                	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fanpage.example/page"));
                	    startActivity(intent);      
                	}     	
				} else if (itemClicked.textRes == R.string.menu_winnersGallery) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://gallery.example/album"));
                	startActivity(intent);
				} else if (itemClicked.textRes == R.string.menu_logout) {
					showLogoutAlert();
					
				}
            }
        });

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void showLogoutAlert() {		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.logout_alert_message);
		builder.setTitle(R.string.logout_alert_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clears the registered flag and the stored application data before the
						// start screen is shown.
						BeerShakerApp appState = ((BeerShakerApp)getActivity().getApplication());
						appState.registered = false;
						appState.clearApplicationData();					
						Intent intent = new Intent(getActivity(),
								StartingLogoActivity.class);
						// Finishing the hosting activity keeps it off the back stack, so Back
						// cannot return to the logged-in menu.
						getActivity().finish();
						startActivity(intent);
					}
				});
		// A null listener means No only dismisses the dialog.
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}
	
	private void setNetworkConnListener() {
		networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {
			
			@Override
			public void onConnSettingsClicked() {
				// Started through the activity with request code 1, so the result is delivered to
				// the activity's onActivityResult, not to this fragment.
				getActivity().startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1);	
			}
			
			@Override
			public void onConnRepeatClicked() {
				
			}
			
			@Override
			public void onConnEnabled() {
				
			}
			
			@Override
			public void onConnDialog() {
				
			}
			
			@Override
			public void onConnCancelClicked() {
				// Closes the dialog the tester keeps in its alert field.
				networkConnectionTester.alert.dismiss();
				
			}
		});
	}
}
