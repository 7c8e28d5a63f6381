/*
 * A list fragment that loads the user's items. When online at creation, and on each resume, it
 * posts the stored facebookId on a worker thread and parses the reply into item models. A second
 * thread copies each model, caches its name, prices and description in preferences under keys
 * ending in the item id, and turns each image into a circle bitmap. Then, on the UI thread, it
 * sets a new adapter, updates the info text and records each row's item id. Tapping a row stores
 * that id as selectedItemId and opens ItemActivity, which reads the cached keys.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvanix.swappyapp.swappy.adapter.ItemListAdapter;
import com.lanvanix.swappyapp.swappy.model.ItemListModel;
import com.lanvanix.swappyapp.swappy.utility.AlertDialogManager;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.JsonParser;
import com.lanvanix.swappyapp.swappy.utility.Utilities;
import com.lanvanix.swappyapp.swappy.utility.Utility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ItemsActivity extends Fragment {

	ListView itemListView;
	private Utilities mUtilities = new Utilities();
	// List Adapter class object
	ItemListAdapter adapter;
	private TextView itemInfoText;
	/**
	 * Item id for each list row by position, rebuilt on the UI thread after each load in the same
	 * order as the adapter's rows.
	 */
	private int itemIndex[];
	private static final String TAG = "Items Activity";
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	@Override
	public View getView() {
		return super.getView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_fragment_items, null);
		if (Constant.enableGA) {
			Tracker t = ((SwappyAnalytics) getActivity().getApplication())
					.getTracker(SwappyAnalytics.TrackerName.APP_TRACKER);
			t.setScreenName(TAG);
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = preferences.edit();
		// Setting the font face and size
		Typeface normalFont = Typeface.createFromAsset(getActivity().getAssets(),
				getResources().getString(R.string.normal_font));
		// Items list view
		itemListView = (ListView) view.findViewById(R.id.item_list);
		itemInfoText = (TextView) view.findViewById(R.id.item_info_text);
		itemInfoText.setTypeface(normalFont);

		// Click item listener on item list
		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clears any checked row and redraws before opening the item.
				itemListView.clearChoices();
				adapter.notifyDataSetChanged();
				viewItem(position);
			}
		});

		// If internet then get items
		if (AlertDialogManager.checkInternetConnection(getActivity())) {
			getItems();
		}
		return view;
	}

	/*
	 * Function to Get Items.
	 */
	private void getItems() {
		// Kept for the worker threads, which may finish after the fragment has left its activity.
		final Activity activity = getActivity();
		AlertDialogManager.showProcess(activity, getResources()
				.getString(R.string.alert_items_loading));
		new Thread(new Runnable() {
			public void run() {
				try {
					// An absent facebookId sends an empty string.
					String[] profileParam = { preferences.getString(
							"facebookId", "") };

					List<NameValuePair> nameValuePairList = mUtilities
							.getItemsParameter(profileParam);
					String jsonResponse = mUtilities.makeHttpRequest(
							Constant.getItems_url, "POST", nameValuePairList);
					AppLog.Log(TAG, "Item Response: " + jsonResponse);
					ArrayList<ItemListModel> itemModels = JsonParser
							.parseItemListResponse(jsonResponse);
					AppLog.Log(TAG, "Return Item Size:" + itemModels.size());
					// On success the progress dialog is closed by populateListView, not here.
					populateListView(itemModels, activity);
				} catch (Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialogManager.closeProcess();
							AlertDialogManager.generalAlert(activity, null, activity.getResources().getString(R.string.error_server), false);
						}
					});
				}
			}
		}).start();
	}	

	/**
	 * Populate items listview on successful call
	 * 
	 * */
	private void populateListView(final ArrayList<ItemListModel> itemModels, final Activity activity){
		// The array is sized up front; with no models it stays empty and the adapter gets zero
		// rows.
		final ItemListModel[] listItems = new ItemListModel[itemModels.size()];
		new Thread(new Runnable() {
			public void run() {
				if(itemModels.size()>0){
					String itemName;
					String itemLowPrice;
					String itemHighPrice;
					String itemDescription;
					String itemImageUrl;
					Bitmap bitmapImage;
					int itemId;
					for(int i=0; i<itemModels.size(); i++ ){
					itemName = itemModels.get(i).getItemName();
					itemLowPrice = itemModels.get(i).getItemLowPrice();
					itemHighPrice = itemModels.get(i).getItemHighPrice();
					itemDescription = itemModels.get(i).getItemDescription();
					itemImageUrl = itemModels.get(i).getItemImageUrl();
					itemId = itemModels.get(i).getItemId();
					listItems[i] = new ItemListModel();
					listItems[i].setItemName(itemName);
					listItems[i].setItemId(itemId);
					listItems[i].setItemLowPrice(itemLowPrice);
					listItems[i].setItemHighPrice(itemHighPrice);
					listItems[i].setItemImageUrl(itemImageUrl);
					// Cached under keys such as itemName_12 and itemDescription_12, which
					// ItemActivity reads; the description is cached but not put on the row model.
					editor.putString("itemName_"+itemId, itemName);
					editor.putString("itemLowPrice_"+itemId, itemLowPrice);
					editor.putString("itemHighPrice_"+itemId, itemHighPrice);
					editor.putString("itemDescription_"+itemId, itemDescription);
					editor.commit();
					// Images are downloaded one after another on this thread, so the dialog stays
					// up until every item's image has been fetched.
					bitmapImage = Utility.getBitmapFromURL(itemImageUrl);
					AppLog.Log("ItemsActivity", "Item Image Url: "+itemImageUrl);
					// Cropped to the items_circle_image_size dimension; when the result is null
					// the row's image stays unset.
					Bitmap circleBitmap = mUtilities.createCircleImageView(bitmapImage, activity.getResources().getDimension(R.dimen.items_circle_image_size));
					if(circleBitmap!=null)
						listItems[i].setItemImage(circleBitmap);
					}
				}		
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Getting adapter by passing the item array
						adapter = new ItemListAdapter(activity
								.getApplicationContext(), R.layout.item_row,
								listItems);
						itemListView.setAdapter(adapter);
						AlertDialogManager.closeProcess();
						if(itemModels.size() > 0){
							itemInfoText.setText(activity.getResources().getString(R.string.items_exist));
							// Row positions map to ids in model order, so row 0 gets the first
							// model's id.
							itemIndex = new int[itemModels.size()];
							for(int i=0; i<itemModels.size(); i++){
								itemIndex[i] = itemModels.get(i).getItemId()	;
							}
						} else{
							itemInfoText.setText(activity.getResources().getString(R.string.items_empty));
						}
					}
				});	
			}		
		}).start();
	}
	
	/**
	 * View the listview item
	 * 
	 * @param position
	 */
	private void viewItem(final int position) {
		// Uses itemIndex from the last finished load; ItemActivity reads this id in onCreate.
		editor.putInt("selectedItemId", itemIndex[position]);
		editor.commit();
		Intent intent = new Intent(getActivity(), ItemActivity.class);
		getActivity().startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment resumes, so changes made in ItemActivity appear in the
		// list.
		getItems();
	}

	/**
	 * Posts a restart of the host activity: it reuses the host's intent with NEW_TASK and
	 * CLEAR_TOP, finishes the host, then starts the intent.
	 */
	private void returnToMainActivity() {
		new Handler().post(new Runnable() {
			public void run() {
				Intent intent = getActivity().getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().finish();
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (Constant.enableGA2)
			GoogleAnalytics.getInstance(getActivity()).reportActivityStart(
					getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Constant.enableGA2)
			GoogleAnalytics.getInstance(getActivity()).reportActivityStop(
					getActivity());
	}

}
