/*
 * Builds JSON requests for the app's server and posts them, one method per operation. Each request
 * method reads its endpoint URL and TAG from string resources, puts the TAG and its arguments into
 * a JSONObject, and sends it through SendHttpPost or SendHttpPostWithHeader. Most methods run the
 * post on an AsyncTask and hand the parsed reply to the single static RespondListener on the UI
 * thread. The Sync methods and sendCodes instead block the caller and return the reply directly.
 * setRespondListener must be called before an asynchronous request completes, because the listener
 * is read only when the reply arrives.
 */
package com.renbevel.beershaker.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.renbevel.beershaker.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerTransfer
{
	/**
	 * Static, so every ServerTransfer instance shares it and the most recent setRespondListener
	 * call wins; replies from all in-flight requests go to whichever listener is set at the moment
	 * each one finishes.
	 */
	static RespondListener respondListener = null;

	/**
	 * Receives the parsed server reply, or null when the post failed, the response had no body, or
	 * the body was not a JSON object.
	 */
	public interface RespondListener
	{
		public void onReceive(JSONObject result);
	}

	/**
	 * Runs SendHttpPost off the UI thread and passes its result, possibly null, to the shared
	 * listener.
	 */
	protected class SendDataAsync extends AsyncTask<Void, Void, JSONObject>
	{
		String url;
		JSONObject jSON;
		Context cont;

		public SendDataAsync(Context cont, String URL, JSONObject json)
		{
			this.url = URL;
			this.jSON = json;
			this.cont = cont;
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			// AsyncTask calls this on a worker thread, so the blocking network call here does not
			// stall the UI.
			return SendHttpPost(cont, url, jSON);
		}

		@Override
		protected void onPostExecute(JSONObject dane)
		{
			// Any exception from the listener is swallowed here, including the
			// NullPointerException raised when no listener has been set.
			try
			{
				respondListener.onReceive(dane);
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Same flow as SendDataAsync but posts through SendHttpPostWithHeader, carrying the user's
	 * name and API key for Basic authentication.
	 */
	protected class SendDataWithHeaderAsync extends AsyncTask<Void, Void, JSONObject>
	{
		String url;
		String userName;
		String apiKey;
		JSONObject jSON;
		Context cont;

		public SendDataWithHeaderAsync(Context cont, String userName, String apiKey, String URL, JSONObject json)
		{
			this.url = URL;
			this.userName = userName;
			this.apiKey = apiKey;
			this.jSON = json;
			this.cont = cont;
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			return SendHttpPostWithHeader(cont, userName, apiKey, url, jSON);
		}

		@Override
		protected void onPostExecute(JSONObject dane)
		{

			// There is no try block here, so an exception thrown by the listener, or a null
			// listener, propagates out of onPostExecute on the UI thread.
			respondListener.onReceive(dane);
		}
	}

	/**
	 * Replaces the static listener for all instances, not just this one.
	 */
	public void setRespondListener(RespondListener r)
	{
		respondListener = r;
	}

	/**
	 * Blocks the calling thread until the server answers, so callers must run it off the UI
	 * thread, as SendDataAsync does.
	 */
	public static JSONObject SendHttpPost(Context cont, String URL, JSONObject jsonObjSend)
	{

		try
		{
			DefaultHttpClient httpclient = new MyHttpClient(cont);
			HttpPost httppost = new HttpPost(URL);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The whole JSON request travels as the text value of one form field, sendedJson, not
			// as a JSON request body.
			nameValuePairs.add(new BasicNameValuePair("sendedJson", jsonObjSend.toString()));

			if (CommonUtilities.loggable) Log.d("sendingJSON ", jsonObjSend.toString());
			// The form body is URL-encoded as UTF-8, so non-ASCII names and city strings keep
			// their characters.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			// A response without an entity skips parsing and falls through to the null return.
			if (entity != null)
			{
				String resultString = EntityUtils.toString(entity);
				if (CommonUtilities.loggable) Log.d("receivedJSON ", resultString);
				// Throws JSONException if the body is empty, a JSON array, or not JSON at all; the
				// catch below turns that into a null result.
				JSONObject jsonObjRecv = new JSONObject(resultString);
				return jsonObjRecv;
			}
		}
		catch (Exception e)
		{
			// Every failure, network, encoding or parsing, ends here and the method returns null
			// rather than throwing.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Identical to SendHttpPost apart from the Authorization header, so changes to the body format
	 * must be made in both.
	 */
	public static JSONObject SendHttpPostWithHeader(Context cont, String userName, String apiKey,
			String URL, JSONObject jsonObjSend)
	{

		try
		{
			DefaultHttpClient httpclient = new MyHttpClient(cont);
			HttpPost httppost = new HttpPost(URL);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("sendedJson", jsonObjSend.toString()));

			if (CommonUtilities.loggable) Log.d("sendingJSON ", jsonObjSend.toString());
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
			// Builds HTTP Basic credentials from userName and apiKey; for example "u" and "k" join
			// to "u:k", which encodes to "Basic dTpr". NO_WRAP keeps the encoded value on one
			// line, since a line break would split the header.
			httppost.setHeader("Authorization",
					"Basic "
							+ Base64.encodeToString((userName + ":" + apiKey).getBytes(),
									Base64.NO_WRAP));
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				String resultString = EntityUtils.toString(entity);
				if (CommonUtilities.loggable) Log.d("receivedJSON ", resultString);
				JSONObject jsonObjRecv = new JSONObject(resultString);
				return jsonObjRecv;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends the login credentials together with the registration id and device identifiers; the
	 * reply arrives later through the listener.
	 */
	public void login(Context cont, String regId, String userName, String pass, String mail,
			String imei, String sim)
	{
		String URL = cont.getResources().getString(R.string.URL_login);
		String TAG = cont.getResources().getString(R.string.TAG_login);

		JSONObject jsonObjSend = new JSONObject();

		try
		{
			// TAG tells the server which operation the request is, since every request uses the
			// same sendedJson form field.
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("RegistrationID", regId);
			jsonObjSend.put("UserName", userName);
			jsonObjSend.put("Password", pass);
			jsonObjSend.put("Email", mail);
			jsonObjSend.put("IMEI", imei);
			jsonObjSend.put("SIM", sim);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// execute returns at once; this method has no return value, and the result only reaches
		// the caller through RespondListener.
		new SendDataAsync(cont, URL, jsonObjSend).execute();
	}

	/**
	 * Like login, but authenticates with a Facebook access token instead of a password, so no
	 * Password key is sent.
	 */
	public void facebookLogin(Context cont, String regId, String userName, String mail,
			String imei, String sim, String accessToken)
	{
		String URL = cont.getResources().getString(R.string.URL_facebookLogin);
		String TAG = cont.getResources().getString(R.string.TAG_facebookLogin);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("RegistrationID", regId);
			jsonObjSend.put("UserName", userName);
			jsonObjSend.put("Email", mail);
			jsonObjSend.put("IMEI", imei);
			jsonObjSend.put("SIM", sim);
			jsonObjSend.put("AccessToken", accessToken);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataAsync(cont, URL, jsonObjSend).execute();
	}

	public void sendRegistrationData(Context cont, String regId, String userName, String pass,
			String mail, String imei, String sim, String city, String firstName, String lastName,
			String gender, String dateOfBirth, String invitingFriend)
	{
		// Unauthenticated registration; all thirteen values go as strings, with dateOfBirth sent
		// exactly as the caller formatted it.
		String URL = cont.getResources().getString(R.string.URL_register);
		String TAG = cont.getResources().getString(R.string.TAG_register);

		JSONObject jsonObjSend = new JSONObject();

		try
		{
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("RegistrationID", regId);
			jsonObjSend.put("UserName", userName);
			jsonObjSend.put("Password", pass);
			jsonObjSend.put("Email", mail);
			jsonObjSend.put("IMEI", imei);
			jsonObjSend.put("SIM", sim);
			jsonObjSend.put("City", city);
			jsonObjSend.put("FirstName", firstName);
			jsonObjSend.put("LastName", lastName);
			jsonObjSend.put("Gender", gender);
			jsonObjSend.put("DateOfBirth", dateOfBirth);
			jsonObjSend.put("InvitingFriend", invitingFriend);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		new SendDataAsync(cont, URL, jsonObjSend).execute();
	}

	/*
	 * sending user data with facebook data
	 */
	public void sendFacebookRegistrationData(Context cont, String regId, String userName,
			String mail, String imei, String sim, String city, String firstName, String lastName,
			String gender, String dateOfBirth, String invitingFriend, String fbId,
			String fbLocation, String fbAbout, String fbFriendIdList, String fbFriendNameList,
			String fbAccessToken)
	{
		// Same fields as sendRegistrationData except Password, plus six Facebook fields; the
		// friend id and name lists are sent as single strings, not JSON arrays.
		String URL = cont.getResources().getString(R.string.URL_facebookRegister);
		String TAG = cont.getResources().getString(R.string.TAG_facebookRegister);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("RegistrationID", regId);
			jsonObjSend.put("UserName", userName);
			jsonObjSend.put("Email", mail);
			jsonObjSend.put("IMEI", imei);
			jsonObjSend.put("SIM", sim);
			jsonObjSend.put("City", city);
			jsonObjSend.put("FirstName", firstName);
			jsonObjSend.put("LastName", lastName);
			jsonObjSend.put("Gender", gender);
			jsonObjSend.put("DateOfBirth", dateOfBirth);
			jsonObjSend.put("InvitingFriend", invitingFriend);
			jsonObjSend.put("FacebookId", fbId);
			jsonObjSend.put("FacebookLocation", fbLocation);
			jsonObjSend.put("FacebookAbout", fbAbout);
			jsonObjSend.put("FacebookFriendIdList", fbFriendIdList);
			jsonObjSend.put("FacebookFriendNameList", fbFriendNameList);
			jsonObjSend.put("FacebookAccessToken", fbAccessToken);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataAsync(cont, URL, jsonObjSend).execute();

	}

	/*
	 * getting city list
	 */
	public void getCityCountryList(Context cont)
	{
		// Sends only the TAG, with no credentials, since this list is requested through the plain
		// post.
		String URL = cont.getResources().getString(R.string.URL_cities);
		String TAG = cont.getResources().getString(R.string.TAG_getCities);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataAsync(cont, URL, jsonObjSend).execute();

	}

	/*
	 * checking user name, email and device data
	 */
	public void checkUserName(Context cont, String userName, String mail, String imei, String sim)
	{
		// Sends the chosen name and e-mail together with the device identifiers so the server can
		// check them before registration.
		String URL = cont.getResources().getString(R.string.URL_userName);
		String TAG = cont.getResources().getString(R.string.TAG_checkUserName);

		JSONObject jsonObjSend = new JSONObject();

		try
		{
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("UserName", userName);
			jsonObjSend.put("Email", mail);
			jsonObjSend.put("IMEI", imei);
			jsonObjSend.put("SIM", sim);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataAsync(cont, URL, jsonObjSend).execute();
	}

	/*
	 * getting club list
	 */
	public void getClubList(Context cont, String userName, String apiKey)
	{
		// First of the authenticated calls: from here on, requests go through
		// SendDataWithHeaderAsync and need the user's name and API key.
		String URL = cont.getResources().getString(R.string.URL_getClubs);
		String TAG = cont.getResources().getString(R.string.TAG_getClubs);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();

	}

	/**
	 * Blocking twin of getClubList: it returns the reply, or null on failure, directly and never
	 * touches the listener, so it must not run on the UI thread.
	 */
	public JSONObject getClubListSync(Context cont, String userName, String apiKey)
	{
		String URL = cont.getResources().getString(R.string.URL_getClubs);
		String TAG = cont.getResources().getString(R.string.TAG_getClubs);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return SendHttpPostWithHeader(cont, userName, apiKey, URL, jsonObjSend);

	}

	/*
	 * getting club info
	 */
	public void getClubInfo(Context cont, int clubId, String userName, String apiKey)
	{
		String URL = cont.getResources().getString(R.string.URL_clubInfo);
		String TAG = cont.getResources().getString(R.string.TAG_getClubInfo);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			// ClubId goes in as a JSON number, unlike the string values used elsewhere.
			jsonObjSend.put("ClubId", clubId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();

	}

	/*
	 * confirm prize
	 */
	public void confirmPrize(Context cont, String userName, String apiKey, int prizeId, String token)
	{
		String URL = cont.getResources().getString(R.string.URL_confirmPrize);
		String TAG = cont.getResources().getString(R.string.TAG_confirmPrize);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("PrizeId", prizeId);
			// The token travels in the body, while user name and API key go in the Authorization
			// header.
			jsonObjSend.put("Token", token);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();
	}

	/*
	 * reject prize
	 */
	public void rejectPrize(Context cont, String userName, String apiKey, int prizeId)
	{
		String URL = cont.getResources().getString(R.string.URL_rejectPrize);
		String TAG = cont.getResources().getString(R.string.TAG_rejectPrize);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("PrizeId", prizeId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();
	}

	/*
	 * send message to user
	 */
	public void sendMessageToUser(Context cont, String userName, String apiKey,
			String receiverLogin, String content, String time)
	{
		String URL = cont.getResources().getString(R.string.URL_sendMessageToUser);
		String TAG = cont.getResources().getString(R.string.TAG_sendMessageToUser);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("ReceiverLogin", receiverLogin);
			jsonObjSend.put("Content", content);
			// time is passed through unchanged as a string, so its format is whatever the caller
			// supplies.
			jsonObjSend.put("Time", time);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();
	}

	/*
	 * get person page info
	 */
	public void getPersonPageInfo(Context cont, String userName, String apiKey, String userLogin)
	{
		String URL = cont.getResources().getString(R.string.URL_getPersonPageInfo);
		String TAG = cont.getResources().getString(R.string.TAG_getPersonPageInfo);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			// userLogin names the page being requested, while userName identifies the caller in
			// the header.
			jsonObjSend.put("UserLogin", userLogin);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();
	}

	/*
	 * get random person info
	 */
	public void getRandomPerson(Context cont, String userName, String apiKey)
	{
		String URL = cont.getResources().getString(R.string.URL_getRandomPerson);
		String TAG = cont.getResources().getString(R.string.TAG_getRandomPerson);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();
	}

	/*
	 * get who else won list
	 */
	public void getWhoElseWonList(Context cont, String userName, String apiKey)
	{
		String URL = cont.getResources().getString(R.string.URL_getWhoElseWonList);
		String TAG = cont.getResources().getString(R.string.TAG_getWhoElseWonList);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();
	}

	/*
	 * special offert clicked
	 */
	public void setSpecialOffertClicked(Context cont, int clubId, String userName, String apiKey)
	{
		String URL = cont.getResources().getString(R.string.URL_setSpecialOffertClicked);
		String TAG = cont.getResources().getString(R.string.TAG_setSpecialOffertClicked);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			// Reports the click for one club, identified by the numeric ClubId.
			jsonObjSend.put("ClubId", clubId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();

	}

	/*
	 * invite person for prize
	 */
	public void invitePersonForPrize(Context cont, String userName, String apiKey,
			String invitedPersonLogin)
	{
		String URL = cont.getResources().getString(R.string.URL_invitePersonForPrize);
		String TAG = cont.getResources().getString(R.string.TAG_invitePersonForPrize);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			// The invited person is named by login, in the same way as ReceiverLogin in
			// sendMessageToUser.
			jsonObjSend.put("InvitedPersonLogin", invitedPersonLogin);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();
	}

	/*
	 * get prize history
	 */
	public void getPrizeHistory(Context cont, String userName, String apiKey)
	{
		String URL = cont.getResources().getString(R.string.URL_getPrizeHistory);
		String TAG = cont.getResources().getString(R.string.TAG_getPrizeHistory);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();
	}

	/*
	 * sending scanned codes synchronously; returns the server's reply, or null when the upload
	 * failed
	 */
	public JSONObject sendCodes(Context cont, String userName, String apiKey,
			ArrayList<String> codesPrizes, ArrayList<String> codesPromotions,
			ArrayList<String> codesPrizesTimeStamps, ArrayList<String> codesPromotionsTimeStamps)
	{
		// Runs on the caller's thread, like the other Sync methods, so it must be invoked off the
		// UI thread.
		String URL = cont.getResources().getString(R.string.URL_sendCodes);
		String TAG = cont.getResources().getString(R.string.TAG_sendCodes);

		JSONObject jsonObjSend = new JSONObject();
		try
		{
			// Each list becomes its own JSON array in its original order; nothing here checks that
			// codes and their timestamp lists have equal lengths.
			JSONArray jsArray = new JSONArray(codesPrizes);
			JSONArray jsArray2 = new JSONArray(codesPromotions);
			JSONArray jsArray3 = new JSONArray(codesPrizesTimeStamps);
			JSONArray jsArray4 = new JSONArray(codesPromotionsTimeStamps);

			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("CodesPrizes", jsArray);
			jsonObjSend.put("CodesPromotions", jsArray2);
			jsonObjSend.put("CodesPrizesTimeStamps", jsArray3);
			jsonObjSend.put("CodesPromotionsTimeStamps", jsArray4);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Returns SendHttpPostWithHeader's result unchanged, so a null here covers both network
		// and parse failures.
		return SendHttpPostWithHeader(cont, userName, apiKey, URL, jsonObjSend);
	}

	/*
	 * prize received from server
	 */
	public void getPrizeList(Context cont, String userName, String apiKey, String token)
	{
		String URL = cont.getResources().getString(R.string.URL_getPrizeList);
		String TAG = cont.getResources().getString(R.string.TAG_getPrizeList);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("Token", token);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();
	}

	/*
	 * send tester email
	 */
	public void sendTesterEmail(Context cont, String email)
	{
		// A plain, unauthenticated post carrying only the e-mail address.
		String URL = cont.getResources().getString(R.string.URL_testerEmail);
		String TAG = cont.getResources().getString(R.string.TAG_testerEmail);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("Email", email);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataAsync(cont, URL, jsonObjSend).execute();
	}

	/*
	 * send tester password
	 */
	public void checkTesterPassword(Context cont, String pass, String email)
	{
		String URL = cont.getResources().getString(R.string.URL_checkTesterPassword);
		String TAG = cont.getResources().getString(R.string.TAG_checkTesterPassword);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			// Tester password and e-mail are sent in the body without an Authorization header.
			jsonObjSend.put("Password", pass);
			jsonObjSend.put("Email", email);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataAsync(cont, URL, jsonObjSend).execute();
	}

	/*
	 * check appVersion
	 */
	public void checkAppVersion(Context cont, int appVersion)
	{
		// Sends the integer app version so the server can reply about it through the listener.
		String URL = cont.getResources().getString(R.string.URL_checkAppVersion);
		String TAG = cont.getResources().getString(R.string.TAG_checkAppVersion);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("AppVersion", appVersion);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		new SendDataAsync(cont, URL, jsonObjSend).execute();
	}

	/**
	 * Blocking version of checkAppVersion that returns the reply or null; it uses the
	 * unauthenticated post, like its async twin.
	 */
	public JSONObject checkAppVersionSync(Context cont, int appVersion)
	{
		String URL = cont.getResources().getString(R.string.URL_checkAppVersion);
		String TAG = cont.getResources().getString(R.string.TAG_checkAppVersion);
		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("AppVersion", appVersion);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return SendHttpPost(cont, URL, jsonObjSend);

	}

	/*
	 * send stamps, getting prizes possible
	 */
	public void getStamps(Context cont, String userName, String apiKey,
			ArrayList<String> codesPrizes, ArrayList<String> codesPromotions,
			ArrayList<String> codesPrizesTimeStamps, ArrayList<String> codesPromotionsTimeStamps,
			ArrayList<String> clubIdList, ArrayList<String> userCounterList)
	{
		// Sends the same four code and timestamp arrays as sendCodes, plus the club id and user
		// counter lists, but asynchronously and with the reply delivered to the listener.
		String URL = cont.getResources().getString(R.string.URL_getStamps);
		String TAG = cont.getResources().getString(R.string.TAG_getStamps);

		JSONObject jsonObjSend = new JSONObject();
		try
		{
			JSONArray jsArray = new JSONArray(codesPrizes);
			JSONArray jsArray2 = new JSONArray(codesPromotions);
			JSONArray jsArray3 = new JSONArray(codesPrizesTimeStamps);
			JSONArray jsArray4 = new JSONArray(codesPromotionsTimeStamps);
			// clubIdList and userCounterList are sent as arrays of strings, not numbers, because
			// they come in as ArrayList<String>.
			JSONArray jsArray5 = new JSONArray(clubIdList);
			JSONArray jsArray6 = new JSONArray(userCounterList);

			jsonObjSend.put("TAG", TAG);
			jsonObjSend.put("CodesPrizes", jsArray);
			jsonObjSend.put("CodesPromotions", jsArray2);
			jsonObjSend.put("CodesPrizesTimeStamps", jsArray3);
			jsonObjSend.put("CodesPromotionsTimeStamps", jsArray4);
			jsonObjSend.put("ClubIdList", jsArray5);
			jsonObjSend.put("UserCounterList", jsArray6);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Unlike sendCodes, this returns nothing; the reply, or null on failure, reaches the
		// caller through the shared listener.
		new SendDataWithHeaderAsync(cont, userName, apiKey, URL, jsonObjSend).execute();

	}

}
