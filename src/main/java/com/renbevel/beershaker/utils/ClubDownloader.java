/*
 * Fetches the club list from the server, stores each club's details in the local SQLite table, and
 * then downloads each club's ad image into private app storage. getClubs registers a response
 * handler on a ServerTransfer and sends the request; the handler fills a Club array, rewrites the
 * database and starts DownloadAdsAsync. Both AsyncTasks call downloadClubAd off the main thread
 * and then report through the static DownloadListener on the main thread, so a listener must be
 * set before any download finishes.
 */
package com.renbevel.beershaker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.renbevel.beershaker.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubDownloader {
	
	ServerTransfer serverTransfer;
	
	//Nasłuchiwanie pobranych klubów i obrazów
	public interface DownloadListener{
		public void onReceiveClubs(Club[] clubs);
		public void onSingleAdDownloaded(Club club);
	}
	
	/**
	 * Static, so it is shared by every ClubDownloader: setting it on one instance replaces it for
	 * all of them, and the last one set receives every result.
	 */
	static DownloadListener downloadListener = null;
	
	//Ustawianie nasłuchiwania
	public void setDownloadListener(DownloadListener listener){
		downloadListener = listener;
	}
	
	//Pobieranie klubów w asynctasku
	protected class DownloadAdsAsync extends AsyncTask <Void, Void, Club[]>
	{
		Context cont;
		Club[] clubs;
		public DownloadAdsAsync(Context context, Club[] clubsList){
			this.cont = context;
			this.clubs = clubsList;
		}
		
		@Override
		protected Club[] doInBackground(Void... params) {
			
			// Runs on the background thread, so the blocking URL reads inside downloadClubAd stay
			// off the UI thread; the same array is then handed on to onPostExecute.
			downloadAdsAsync(cont, clubs);
			
			return clubs;
		}
		
	  //m.in wysy³anie danych z zapytania (rezultatu) do interfejsu
	  protected void onPostExecute(Club[] dane) {
	       //rezultat podawany jest w celu dalszego przetwarzania
			downloadListener.onReceiveClubs(dane);
	   }
	}
	
	
	//Pobieranie pojednyczego obrazu klubu w asynctasku
	protected class DownloadSingleAdAsync extends AsyncTask <Void, Void, Club>
	{
		Context cont;
		Club club;
		public DownloadSingleAdAsync(Context context, Club club){
			this.cont = context;
			this.club = club;
		}
		
		@Override
		protected Club doInBackground(Void... params) {
			
			// Only the club's id is used; the same Club object is passed unchanged to
			// onSingleAdDownloaded.
			downloadClubAd(cont, club.id);
			
			return club;
		}
		
		
		protected void onPostExecute(Club dane) {
		       //rezultat podawany jest w celu dalszego przetwarzania
				downloadListener.onSingleAdDownloaded(dane);
		   }
	}
	
	public void downloadClubs(Context cont, String userName, String apiKey){
		getClubs(cont, userName, apiKey);
	}
	
	public void getSingleClub(Context cont, Club club){
		new DownloadSingleAdAsync(cont, club).execute();
	}
	
	
	public void getClubs(final Context cont, String userName, String apiKey){
		
		// A new ServerTransfer per call, with the handler set before getClubList sends the
		// request, so the reply reaches this handler.
		serverTransfer = new ServerTransfer();
		serverTransfer.setRespondListener(new ServerTransfer.RespondListener()
		{
			public void onReceive(JSONObject ReceivedJSON)
			{
				if(ReceivedJSON != null){
					String clubsTAG = cont.getResources().getString(R.string.TAG_getClubs);
					try{
						String receivedTAG = ReceivedJSON.getString("TAG");
						
						// Responses carrying any other TAG are ignored; only the TAG_getClubs
						// resource value starts parsing.
						if(receivedTAG.equals(clubsTAG)){

							JSONArray clubsIdList = ReceivedJSON.getJSONArray("ClubsId_list");
							JSONArray clubsNameList = ReceivedJSON.getJSONArray("ClubsName_list");
							
							JSONArray clubsProbabilityList = ReceivedJSON.getJSONArray("ClubsProbability_list");
							JSONArray clubsDetailsList = ReceivedJSON.getJSONArray("ClubsDetails_list");
							JSONArray clubsPromotionList = ReceivedJSON.getJSONArray("ClubsPromotion_list");
							
							JSONArray clubsPromotionDateList = ReceivedJSON.getJSONArray("ClubsPromotionDate_list");
							JSONArray clubsPromotionCategoryList = ReceivedJSON.getJSONArray("ClubsPromotionCategory_list");
							JSONArray clubsAdressList = ReceivedJSON.getJSONArray("ClubsAdress_list");
							JSONArray clubsStringsList = ReceivedJSON.getJSONArray("ClubsStrings_list");
							JSONArray clubsStringsCategoryList = ReceivedJSON.getJSONArray("ClubsStringsCategory_list");
							
							// The id array sets the count and every other array is read at the
							// same index, so each must be at least as long; a shorter one makes
							// getString throw JSONException after some rows are already stored,
							// and the ad download never starts.
							Club[] clubs = new Club[clubsIdList.length()];
							
							//Zapisywanie danych o klubie do bazy danych
				            ClubOfflineDatabaseHandler db = new ClubOfflineDatabaseHandler(cont);
				            // The table is emptied first so it mirrors the latest server list,
				            // since clubId has no unique constraint and repeated inserts would
				            // pile up.
				            db.deleteAllClubs();
							
							for (int i=0;i<clubsIdList.length();i++)
					    	 {
					    		clubs[i] = new Club();
					    		clubs[i].id = clubsIdList.getInt(i);
					    		clubs[i].name = clubsNameList.getString(i);
					    		clubs[i].probability = clubsProbabilityList.getDouble(i);
					    		
					    		
					    		//Zapisywanie danych o klubie do bazy danych
					    		ClubOffline clubOffline = new ClubOffline(clubsIdList.getInt(i), 
					    				clubsNameList.getString(i),
					    				clubsDetailsList.getString(i),
					    				clubsAdressList.getString(i),
					    				clubsPromotionList.getString(i),
					    				"none",
					    				clubsPromotionDateList.getString(i),
					    				clubsPromotionCategoryList.getString(i),
					    				clubsStringsList.getString(i),
					    				clubsStringsCategoryList.getString(i),
					    				clubsProbabilityList.getDouble(i));
					    		
					    		// Each addClub opens and closes the database on its own; on this
					    		// path the promotion password is stored as the literal "none".
					    		db.addClub(clubOffline);
					        }
							
							
							//Uruchomienie Asynctasku
							new DownloadAdsAsync(cont, clubs).execute();
							
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
				
			}
			
		});
		
		//Wysy³anie wiadomosci do serwera za pomoc¹ obiektu ServerTransfer
		serverTransfer.getClubList(cont, userName, apiKey);	
	}
	
	//Pobieranie ka¿dorazowo wszystkich obrazków
	public void downloadAdsAsync(Context cont, Club[] clubs){
		// Ads are fetched one after another; a failing club does not stop the rest because
		// downloadClubAd catches every exception.
		for(int i = 0; i < clubs.length; i++){
			//Pobieranie obrazu z serwera
			downloadClubAd(cont, clubs[i].id);
		}
	} 
	
	//Pobieranie obrazu z serwera
	public void downloadClubAd(Context cont, int clubId){

		// Any exception from the URL, the connection or the file write is swallowed, so callers
		// get no sign of failure.
		try
		{
			URL newurl;
			Bitmap mIcon; 

			// The club id is appended to the URL_ads resource string, so club 7 is fetched from
			// that string followed by 7 and saved below as ad7.png.
			String urlString = cont.getResources().getString(R.string.URL_ads) + clubId;
			newurl = new URL(urlString);
			InputStream in = newurl.openConnection().getInputStream();
			mIcon = BitmapFactory.decodeStream(in);
			in.close();
			// Data that cannot be decoded leaves the stored ad as it was.
			if (mIcon == null)
				return;
			
			//Zapisywanie obrazka do pamiêci wewnêtrznej
			String fileName = "ad" + clubId + ".png";
	        // MODE_PRIVATE replaces an earlier file of the same name, so a newer ad overwrites the
	        // old one; PNG is lossless, so the quality 90 has no effect.
	        FileOutputStream fos = cont.openFileOutput(fileName, Context.MODE_PRIVATE);
	        mIcon.compress(Bitmap.CompressFormat.PNG, 90, fos);
	        fos.close();
			
		}
		catch (Exception e)
		{
		}
	}
}
