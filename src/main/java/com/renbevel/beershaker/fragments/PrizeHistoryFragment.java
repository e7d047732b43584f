/*
 * Fetches the user's prize history from the server and shows it as a list once the reply arrives.
 * onCreateView inflates the layout, attaches a reply listener to a new ServerTransfer and then
 * requests the history with the user name and API key held by the application object. The listener
 * turns the reply's parallel JSON arrays into HistoryElement objects, installs a HistoryAdapter
 * over them and swaps the progress bar for the list. The adapter picks each row's text and icon
 * from the element's category.
 */
package com.renbevel.beershaker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.HistoryElement;
import com.renbevel.beershaker.utils.ServerTransfer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeHistoryFragment extends SherlockFragment {
	BeerShakerApp appState;
	View layout;
	View progressBar;
	ListView prizeListView;
	ServerTransfer serverTransfer;
	HistoryAdapter adapter;
	/**
	 * EVENT LISTENERS TO FRAGMENT
	 */
	public void setListItemClickedListener(ListItemClickedListener listener){
		PrizeHistoryFragment.listItemClickedListener = listener;
	}
	/**
	 * Static, so a listener set through any instance replaces it for every instance of this
	 * fragment.
	 */
	static ListItemClickedListener listItemClickedListener = null;
	public interface ListItemClickedListener{
		void onClick();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {    
	    super.onCreate(savedInstanceState);
	    appState = ((BeerShakerApp) getActivity().getApplication());
	    layout = inflater.inflate(R.layout.fragment_prize_history, null, false);
	    progressBar = layout.findViewById(R.id.HistoryList_ProgressBar);
	    prizeListView = (ListView) layout.findViewById(R.id.historyListView);
	    // The listener has to be attached before the request below is sent, so the reply has
	    // somewhere to go.
	    setServerTransfer();
	    serverTransfer.getPrizeHistory(getActivity(), appState.userName, appState.apiKey);
	    return layout;
	}
	private void setServerTransfer() {
		serverTransfer = new ServerTransfer();
		serverTransfer.setRespondListener(new ServerTransfer.RespondListener() {
			
			@Override
			public void onReceive(JSONObject jsonObject) {
				// A null reply, one that comes after the fragment is detached, or one whose TAG is
				// not the prize-history tag, leaves the progress bar showing and the list unchanged.
				if(jsonObject!=null && isAdded()){
					// Read only after isAdded() has passed, since getResources needs the fragment
					// attached to an activity.
					String getHistoryTAG = getResources().getString(R.string.TAG_getPrizeHistory);
					try {
						if(jsonObject.getString("TAG").equals(getHistoryTAG)){
							// The four arrays are parallel, with index i of each describing one
							// history entry. Every array must be at least as long as CategoryList,
							// or getString/getInt throws JSONException.
							JSONArray categoryList = jsonObject.getJSONArray("CategoryList");
							JSONArray dateList = jsonObject.getJSONArray("DateList");
							JSONArray timeList = jsonObject.getJSONArray("TimeList");
							JSONArray countList= jsonObject.getJSONArray("CountList");

							ArrayList<HistoryElement> prizeList = new ArrayList<HistoryElement>();
							for(int i=0; i<categoryList.length(); i++){
								HistoryElement element = new HistoryElement(
										categoryList.getString(i), 
										dateList.getString(i), 
										timeList.getString(i), 
										countList.getInt(i));
								prizeList.add(element);
							}
							
							// Each accepted reply builds a new adapter that replaces any earlier
							// one on the list.
							adapter = new HistoryAdapter(getActivity(),android.R.layout.simple_list_item_1,prizeList);
							prizeListView.setAdapter(adapter);
							// The list becomes visible only after a full, well-formed reply has
							// been parsed.
							progressBar.setVisibility(View.GONE);
							prizeListView.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						
					}
					
				}
			}
		});
		
	}
	public class HistoryAdapter extends ArrayAdapter<HistoryElement>
	{
	  private ArrayList<HistoryElement> historyElements;
	
	  public HistoryAdapter(Context context, int textViewResourceId, ArrayList<HistoryElement> items) {
	    super(context, textViewResourceId, items);
	    this.historyElements = items;
	  }
	
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;
	
	      // A non-null convertView is a row inflated earlier from the same layout, and it is
	      // filled again below for the current element.
	      if (v == null) {
	          LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          v = vi.inflate(R.layout.listview_row_prize_history, null);
	      }
	      
	      HistoryElement historyElement = historyElements.get(position);
	      
	      if (historyElement != null) 
	      {
	      	TextView time = (TextView) v.findViewById(R.id.time);
	      	TextView detail = (TextView) v.findViewById(R.id.historyDetails);
	      	ImageView photo = (ImageView)v.findViewById(R.id.typePhoto);
	      	
	      	if(time != null)
	      		time.setText(historyElement.date + " "+ historyElement.time);
	      	if(detail != null && photo != null){
	      		// The category is compared with string resources. A refill shows the element's
	      		// count, so count 3 gives text ending in (3). Beer and Drink share the same text
	      		// but use different icons.
	      		if(historyElement.category.equals(getResources().getString(R.string.Cat_Refill)) ){
	      			detail.setText("Dodano nowe nagrody ("+historyElement.count+")");
	      			photo.setBackgroundResource(R.drawable.widget_nowa);
	      		}
	      		else if(historyElement.category.equals(getResources().getString(R.string.Cat_EndRefill)) ){
	      			detail.setText("Odebrano aktualne nagrody");
	      			photo.setBackgroundResource(R.drawable.widget_przegapiona);
	      		}
	      		else if(historyElement.category.equals(getResources().getString(R.string.Cat_Beer)) ){
	      			detail.setText("Zdobyłeś nagrodę");
	      			photo.setBackgroundResource(R.drawable.widget_nagroda);	      			
	      		}
	      		else if(historyElement.category.equals(getResources().getString(R.string.Cat_Drink)) ){
	      			detail.setText("Zdobyłeś nagrodę");
	      			photo.setBackgroundResource(R.drawable.widget_przegapiona);	      			
	      		}
	      	}

	      }
	      
	      return v;
	  }
	
	
	}
}
