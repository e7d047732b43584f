/*
 * Handles push messages from the cloud messaging service: the "message" extra is parsed as JSON
 * and its "TAG" field is compared against tag strings loaded from string resources. Each branch
 * updates the shared application object (prize status, new-message flag, club list), persists
 * through saved prefs or local database handlers, and tells in-process UI code by local broadcast.
 * The data-update branch first checks the app version with the server, then rebuilds the offline
 * club database and the club list. User messages and invitations are stored and then posted as
 * notifications that open a single conversation.
 */
package com.renbevel.beershaker;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.renbevel.beershaker.activities.MessageBoxActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.BeerShakerMessage;
import com.renbevel.beershaker.utils.Club;
import com.renbevel.beershaker.utils.ClubDownloader;
import com.renbevel.beershaker.utils.ClubOffline;
import com.renbevel.beershaker.utils.ClubOfflineDatabaseHandler;
import com.renbevel.beershaker.utils.CommonUtilities;
import com.renbevel.beershaker.utils.MessageDatabaseHandler;
import com.renbevel.beershaker.utils.ServerTransfer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService{

	/**
	 * Log tag used by the registration, unregistration and error callbacks; the process-kill and
	 * message paths log with an empty tag.
	 */
	private static final String TAG = "===GCMIntentService===";
	/**
	 * Sender ID handed to the base class constructor, which uses it for registration with the
	 * messaging service.
	 */
	private static final String senderID = "YOUR_GCM_SENDER_ID";
	/**
	 * Set in onCreate; onMessage reads it without a null check, so it relies on onCreate having
	 * run first.
	 */
	BeerShakerApp appState;
	/**
	 * Replaced with a fresh instance in each branch that downloads club ads.
	 */
	ClubDownloader clubDownloader;
	
	@Override
	public void onCreate() {
		// Assigned before super.onCreate so the field is ready before any message callback can
		// run.
		appState = ((BeerShakerApp)getApplication());
		super.onCreate();
	}
	
	//@Param1 sender ID
    public GCMIntentService() {
		// The sender ID must reach the base class here, at construction.
		super(senderID);
	}
    
    //Called on device registration .
    //@Param 1 application context
    //@Param 2 registration ID
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	// Registration ID is logged only when the shared logging switch is on.
    	if (CommonUtilities.loggable) Log.i(TAG, "Device registered: regId = " + registrationId);
    	Intent intent = new Intent("GCM_registered");
        intent.putExtra("message", registrationId);
        // LocalBroadcastManager delivers the registration ID, under action "GCM_registered" and
        // extra "message", only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

    //Called on device unregistered .
    //@Param 1 application context
    //@Param 2 registration ID
	@Override
    protected void onUnregistered(Context context, String registrationId) {
    	// Only logs; no local state is cleared on unregistration.
    	if (CommonUtilities.loggable) Log.i(TAG, "unregistered = " + registrationId);
    }

	//Called on message receive .
    //@Param 1 application context
    //@Param 2 intent
    @Override
    protected void onMessage(Context cont, Intent intent) {
    	// Every message is ignored while the user is not registered; the failed version check
    	// below clears this flag, so later messages are dropped as well.
    	if (appState.registered) {
    		
    		if (intent!=null) {
    			if (intent.getStringExtra("message")!=null) {
            	
    				String receivedString = intent.getStringExtra("message");
    				if (CommonUtilities.loggable) Log.d(TAG, receivedString);
    			
    				try {
    					// Throws JSONException on a non-JSON payload, which the catch at the end
    					// swallows.
    					JSONObject jSON = new JSONObject(receivedString);
    					
    					if (jSON!=null) {
    			
    						// Tag strings come from resources, so the server's TAG values must
    						// match the resource text exactly.
    						String messageFromUserTAG = getResources().getString(R.string.TAG_messageFromUser);
    						String invitationFromUserTAG = getResources().getString(R.string.TAG_invitationFromUser);
    						String prizeWinTAG = appState.getResources().getString(R.string.TAG_PrizeWin);
    						String prizeMissedTAG = appState.getResources().getString(R.string.TAG_PrizeMissed);
    						String prizeResetTAG = appState.getResources().getString(R.string.TAG_PrizeReset);
    						String notificationTAG = appState.getResources().getString(R.string.TAG_notificationFromBeerShaker);
    						String updateClubAdTAG = appState.getResources().getString(R.string.TAG_updateClubAd);
    						String emptyPrizeTAG = appState.getResources().getString(R.string.TAG_emptyPrize);
    						String dailyUpdateTAG = appState.getResources().getString(R.string.TAG_dailyUpdate);
    						String dataUpdateTAG = appState.getResources().getString(R.string.TAG_dataUpdate);

    						// Getting JSON Object
    						String receivedTAG = jSON.getString("TAG");		
    						
    						// Separate if, not part of the else-if chain; isDailyUpdated keeps
    						// dailyUpdate from running twice.
    						if (receivedTAG.equals(dailyUpdateTAG)) {
    							if (!appState.isDailyUpdated) appState.dailyUpdate();
    						}
    						
    						// Data update ends with a return, so it never falls into the handlers
    						// below.
    						if (receivedTAG.equals(dataUpdateTAG)) {
    		
    							JSONObject updateJson = new JSONObject();
    							JSONObject appVersionJson = new JSONObject();
    							
    							ServerTransfer sv = new ServerTransfer();
    							
    							//get and check application version
		    					try {

		    						PackageInfo pinfo;
		    						pinfo = getPackageManager().getPackageInfo(getPackageName(),0);			        		
		    						// The installed versionCode is sent to the server
		    						// synchronously and the reply is read for "Status".
		    						int appVersion = pinfo.versionCode;		    					
		    						appVersionJson = sv.checkAppVersionSync(cont, appVersion);

		    						// Status 0 means the version is rejected: the flags are
		    						// cleared and saved before any process is killed, so the next
		    						// launch starts with isAppVersionOK and registered both false.
		    						if (appVersionJson.getInt("Status")==0) {
		    							appState.isAppVersionOK=false;
		    							appState.registered=false;
		    							appState.savePrefs();
		    							//close application && activity
		    							ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    							// Every running process named exactly as the package is
		    							// killed, which includes this service's own process when
		    							// it runs under that name.
		    							List<ActivityManager.RunningAppProcessInfo> runningProcInfo =  am.getRunningAppProcesses();
		    							for(int i=0; i< runningProcInfo.size(); i++) {
		    								if(runningProcInfo.get(i).processName.equals("com.renbevel.beershaker")) {
		    									if (CommonUtilities.loggable) Log.d("", "beershaker is running");
		    									android.os.Process.killProcess(runningProcInfo.get(i).pid);                               
		    								}
		    							}
		    						}
		    					} catch (Exception e) {
		    						// Any failure in the version check (lookup, network, missing
		    						// "Status") is only printed, and the club update continues.
		    						e.printStackTrace();
		    					}
    							
    							//Getting all data from server
    							updateJson = sv.getClubListSync(cont, appState.userName, appState.apiKey);
    							
								// The ten arrays are parallel, indexed by the same i; a missing
								// key throws here, before the database is cleared, so the old data
								// stays intact.
								JSONArray clubIdList = updateJson.getJSONArray("ClubsId_list");
								JSONArray clubNameList = updateJson.getJSONArray("ClubsName_list");
								JSONArray probabilityList = updateJson.getJSONArray("ClubsProbability_list");
								JSONArray clubsDetailsList = updateJson.getJSONArray("ClubsDetails_list");
								JSONArray clubsPromotionList = updateJson.getJSONArray("ClubsPromotion_list");
								JSONArray clubsPromotionDateList = updateJson.getJSONArray("ClubsPromotionDate_list");
								JSONArray clubsPromotionCategoryList = updateJson.getJSONArray("ClubsPromotionCategory_list");
								JSONArray clubsAdressList = updateJson.getJSONArray("ClubsAdress_list");
								JSONArray clubsStringsList = updateJson.getJSONArray("ClubsStrings_list");
								JSONArray clubsStringsCategoryList = updateJson.getJSONArray("ClubsStringsCategory_list");
								
								//initialize club downloader
								clubDownloader = new ClubDownloader();
								// Club rows are written through the offline database handler while
								// the in-memory list is built alongside.
								ClubOfflineDatabaseHandler db  = new ClubOfflineDatabaseHandler(cont);
								
								// Sized from the id array; every other array must have at least
								// that many entries, otherwise getString/getDouble throws partway
								// through the loop after the delete, leaving a partial table and
								// the old appState.clubList.
								Club[] newClubList = new Club[clubIdList.length()];
								
								//delete all clubs from database
								db.deleteAllClubs();
								
								
								for (int i=0; i<clubIdList.length();i++) {
							
									// Looked up in the old appState.clubList, which is only
									// replaced after the loop; -1 means the club is new. Example:
									// old ids {3, 7}, server sends {7, 9}: only club 9's ad is
									// downloaded.
									int j = appState.getClubIndexById(clubIdList.getInt(i));
									
									// In-memory club carries only id, name and probability; the
									// full detail goes to the database row.
									Club newClub = new Club(clubIdList.getInt(i), clubNameList.getString(i), probabilityList.getDouble(i));	
									
									newClubList[i] = newClub;
									
									if (j==-1) clubDownloader.downloadClubAd(getApplicationContext(), newClub.id);
									
					        		//update/insert data to database
					        		ClubOffline clubOffline = new ClubOffline(clubIdList.getInt(i), clubNameList.getString(i), clubsDetailsList.getString(i), clubsAdressList.getString(i), clubsPromotionList.getString(i), "none", clubsPromotionDateList.getString(i), clubsPromotionCategoryList.getString(i), clubsStringsList.getString(i), clubsStringsCategoryList.getString(i), probabilityList.getDouble(i));
									
					        		// Each club row is added right after it is built; all ten
					        		// arrays are read at the same index i.
					        		db.addClub(clubOffline);
					        		
								}
									

								//add whole club list to application database
								appState.clubList = newClubList;
								// Persisted after the loop, so appState only changes once every
								// row has been added.
								appState.saveClubList(appState.clubList);
								
								Intent clubsIntent = new Intent("ClubsPropabilityUpdate");
								// Action name is spelled "ClubsPropabilityUpdate"; receivers must
								// use the same spelling.
								LocalBroadcastManager.getInstance(this).sendBroadcast(clubsIntent);
								
								// Ends onMessage after the club list is saved and broadcast.
								return;
    						}
    						
    						else if (receivedTAG.equals(notificationTAG)) {
    							// Both "Title" and "Content" are required; a missing one throws
    							// and no notification is shown.
    							addBeerShakerNotification(jSON.getString("Title"), jSON.getString("Content"));
    						}
    						
    						else if (receivedTAG.equals(updateClubAdTAG)) {
    							
    							//check if club exist in local database and if so download new photo
    							clubDownloader = new ClubDownloader();
    							// Unlike the data update, the ad is downloaded only when the club
    							// is already in the local list.
    							int j = appState.getClubIndexById(jSON.getInt("ClubId"));
    							if (j!=-1) clubDownloader.downloadClubAd(getApplicationContext(), jSON.getInt("ClubId"));
    							
    						}
    						
							else if (receivedTAG.equals(messageFromUserTAG)) {
								
								// Set before any field is read, so a malformed message still
								// raises the new-message flag.
								appState.isNewMessage = true;
								
								//get data
								String userName = jSON.getString("UserName");
								// All five fields are required; the first missing one throws
								// before anything is stored.
								String userLogin = jSON.getString("UserLogin");
								String userFbId = jSON.getString("UserFbId");
								String messageContent = jSON.getString("MessageContent");
								String time = jSON.getString("Time");
								
								//create new message object
								BeerShakerMessage newMessage = new BeerShakerMessage("received", userLogin, userName, userFbId, "unread", messageContent, time);
								
								//add new message to local database
								MessageDatabaseHandler db = new MessageDatabaseHandler(getApplicationContext());
								// Stored as a "received", "unread" message before the broadcast,
								// so a receiver reloading from the database sees it.
								db.addMessage(newMessage);					
								
								Intent messageIntent = new Intent("MessageFromUser");
								messageIntent.putExtra("UserLogin", userLogin);
								// Carries the sender's login so an open conversation can tell
								// whether it is affected.
								LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
								
								//add notification
								addNotification(userName, userLogin, userFbId, 1);
	
							}
							
							else if (receivedTAG.equals(invitationFromUserTAG)) {
								
								// Same flow as a user message; only the notification mode differs.
								appState.isNewMessage = true;
								
								//get data
								String userName = jSON.getString("UserName");
								String userLogin = jSON.getString("UserLogin");
								String userFbId = jSON.getString("UserFbId");
								String messageContent = jSON.getString("MessageContent");
								String time = jSON.getString("Time");
								
								//create new message object
								BeerShakerMessage newMessage = new BeerShakerMessage("received", userLogin, userName, userFbId, "unread", messageContent, time);
								
								//add new message to local database
								MessageDatabaseHandler db = new MessageDatabaseHandler(getApplicationContext());
								// The invitation is stored as a normal unread message.
								db.addMessage(newMessage);					
								
								Intent messageIntent = new Intent("MessageFromUser");
								messageIntent.putExtra("UserLogin", userLogin);
								// Uses the same "MessageFromUser" action as ordinary messages.
								LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
								
								//add notification
								addNotification(userName, userLogin, userFbId, 0);
	
							}
    						
    		    		
    						else if (receivedTAG.equals(prizeWinTAG)) {

    							//save token and change status
    							appState.token = jSON.getString("Token");
    							// Token is stored first, then status "NotConfirmed"; both persist
    							// in the savePrefs call below.
    							appState.prizeStatus = "NotConfirmed";
    							appState.savePrefs();
    							// Runs after savePrefs; any changes it makes are not saved by this
    							// call.
    							appState.resetInvitedPerson();
    							
    							//send intent to prize fragment
    							Intent prizeIntent = new Intent("PrizeUpdate");
    							// The prize screen and the home widget listen on separate actions,
    							// so both broadcasts are sent.
    							LocalBroadcastManager.getInstance(this).sendBroadcast(prizeIntent);
    							
    							//send intent to home fragment (widget update)
    							Intent widgetIntent = new Intent("WidgetPrizeUpdate");
    							LocalBroadcastManager.getInstance(this).sendBroadcast(widgetIntent);
    		        	        
     						}
    					
    						else if (receivedTAG.equals(prizeMissedTAG)) {										
    		        	        
    		        	        // Only status and invited person change; the stored token is left
    		        	        // as is.
    		        	        appState.prizeStatus = "Missed";
    		        	        appState.savePrefs();
    		        	        appState.resetInvitedPerson();
    		        	        
    		        	        //send intent to prize fragment
    		        	        Intent prizeIntent = new Intent("PrizeUpdate");
    		        	        LocalBroadcastManager.getInstance(this).sendBroadcast(prizeIntent);
    		        	        
    		        	        //send intent to home fragment (widget update)
    		        	        Intent widgetIntent = new Intent("WidgetPrizeUpdate");
    		        	        LocalBroadcastManager.getInstance(this).sendBroadcast(widgetIntent);
    						}
    					
    						else if (receivedTAG.equals(prizeResetTAG)) {
    		        	        
    		        	        appState.prizeStatus = "NoPrize";
    		        	        // Reset also clears the user's prize, then saves last so both the
    		        	        // status and the reset are persisted together.
    		        	        appState.resetUserPrize();
    		        	        appState.resetInvitedPerson();
    		        	        appState.savePrefs();
    		        	        
    		        	        //send intent to prize fragment
    		        	        Intent prizeIntent = new Intent("PrizeUpdate");
    		        	        LocalBroadcastManager.getInstance(this).sendBroadcast(prizeIntent);
    		        	        
    		        	        //send intent to home fragment (widget update)
    		        	        Intent widgetIntent = new Intent("WidgetPrizeUpdate");
    		        	        LocalBroadcastManager.getInstance(this).sendBroadcast(widgetIntent);
    						}
    					
    						else if (receivedTAG.equals(emptyPrizeTAG)) {
    		        	        
    		        	        // Empty prize changes only the status, unlike reset, which also
    		        	        // clears the prize and invited person.
    		        	        appState.prizeStatus = "NoPrize";
    		        	        appState.savePrefs();
    		        	        
    		        	        //send intent to prize fragment
    		        	        Intent prizeIntent = new Intent("PrizeUpdate");
    		        	        LocalBroadcastManager.getInstance(this).sendBroadcast(prizeIntent);
    		        	        
    		        	        //send intent to home fragment (widget update)
    		        	        Intent widgetIntent = new Intent("WidgetPrizeUpdate");
    		        	        LocalBroadcastManager.getInstance(this).sendBroadcast(widgetIntent);
    						}
    					}
    				} catch (JSONException e) {
    					
    					// Handling stops at the first JSON error; state changed before it is kept.
    					e.printStackTrace();
    				}
    	
    		    
    			}
    		}
    	} 	
    }
  
    /**
     * Mode 0 shows the invitation text, mode 1 the new-message text; any other mode yields a
     * notification with no title or text.
     */
    private void addNotification(String userName, String userLogin, String userFbId, int mode) {
    	
    	Intent intent = new Intent(this, MessageBoxActivity.class);
    	// Action plus user extras tell MessageBoxActivity which conversation to open.
    	intent.setAction("OpenSingleConversation");
    	intent.putExtra("UserName", userName);
    	intent.putExtra("UserLogin", userLogin);
    	intent.putExtra("UserFbId", userFbId);
    	// Request code 0 with FLAG_UPDATE_CURRENT means each new notification overwrites the
    	// extras of the pending intent, so a tap opens the latest sender's conversation.
    	PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    	// new way to create a Notification:
    	builder.setContentIntent(pIntent);
    	if (mode==0) {
    		builder.setSmallIcon(R.drawable.notification_nagroda);
    		builder.setAutoCancel(true);
    		builder.setContentTitle(getResources().getString(R.string.notification_invitation_title));
    		builder.setContentText(userName + " " + getResources().getString(R.string.notification_invitation));
    	}
    	else if (mode==1) {
    		builder.setSmallIcon(R.drawable.notification_nagroda);
    		builder.setAutoCancel(true);
    		builder.setContentTitle(getResources().getString(R.string.notification_newMessage_title));
    		builder.setContentText(getResources().getString(R.string.notification_newMessage) + " " + userName);
    	}
    	
    	Notification n = builder.build();
    	
    	// Vibration and light defaults are OR-ed onto the built notification, keeping whatever the
    	// builder set.
    	n.defaults |= Notification.DEFAULT_VIBRATE;
    	n.defaults |= Notification.DEFAULT_LIGHTS;
    	// Green LED, 300 ms on and 2000 ms off.
    	n.ledARGB = Color.GREEN;
    	n.ledOnMS = 300; //Set led blink
    	n.ledOffMS = 2000; //Set led blink
    	
    	// Id 0 is shared with addBeerShakerNotification, so each notification replaces whichever
    	// one is currently shown.
    	nm.notify(0, n);
    	
    }
    
    private void addBeerShakerNotification(String title, String content) {
    	Intent intent = new Intent(this, UserHomeActivity.class);
    	// Flags 0 and no extras; tapping simply opens the home screen.
    	PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
 
    	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
 
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    	// new way to create a Notification:
    	builder.setContentIntent(pIntent);
    	// Uses the launcher icon, unlike user notifications, which use the prize icon.
    	builder.setSmallIcon(R.drawable.notification_launcher);
    	builder.setAutoCancel(true);
    	builder.setContentTitle(title);
    	builder.setContentText(content);
 
    	Notification n = builder.build();
    	
    	n.defaults |= Notification.DEFAULT_VIBRATE;
    	n.defaults |= Notification.DEFAULT_LIGHTS;
    	n.ledARGB = Color.GREEN;
    	n.ledOnMS = 300; //Set led blink
    	n.ledOffMS = 2000; //Set led blink
    	
    	nm.notify(0, n);
    }
    
    /**
     * Method called on Error
     */
    @Override
    protected void onError(Context context, String errorId) {
    	// Errors are only logged; no retry or state change happens here.
    	if (CommonUtilities.loggable) Log.i(TAG, "Received error: " + errorId);
    }
    
    /**
     * Method called on Recoverable Error
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	// Defers to the base class to decide whether to retry.
    	return super.onRecoverableError(context, errorId);
    }

}
