/*
 * Shows one item whose id an earlier screen stored as "selectedItemId" in the default shared
 * preferences, with its name and description read from keys that end in that id. When online,
 * getItemImages posts the id on a worker thread and parses the image list. It writes the urls into
 * preferences by index and then, on the UI thread, reads them back into the gallery's list and
 * rebuilds a row of dot views that marks the selected image. The count field carries the image
 * total from the worker thread to those UI steps. Edit opens EditItemActivity, and delete asks for
 * confirmation, posts the id, shows the server's message and closes.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanvanix.swappyapp.swappy.model.ImageModel;
import com.lanvanix.swappyapp.swappy.utility.AlertDialogManager;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.ExtendedGallery;
import com.lanvanix.swappyapp.swappy.utility.JsonParser;
import com.lanvanix.swappyapp.swappy.utility.Utilities;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ItemActivity extends Activity {
	private static final String TAG = "Item Activity";
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private ExtendedGallery imageExtendedGallery;
	/**
	 * Id of the item shown, read once in onCreate; zero means no id was stored. It is also the
	 * suffix of every preference key this screen reads and writes, for example itemName_12 or
	 * itemImage_12_0.
	 */
	private int selectedItemId;
	/**
	 * The gallery adapter holds this same list object, so later loads clear and refill it and then
	 * notify the adapter instead of replacing the list.
	 */
	private ArrayList<String> imageList;
	private ImageAdapterForGallery mAdapterForGallery;
	private TextView[] counterDots;
	private LinearLayout count_layout;
	/**
	 * Number of images the last fetch parsed. It caps how many urls getImagesFromPref reads back
	 * and how many dots setAdapterForGallery builds.
	 */
	private int count;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item);
		 if(Constant.enableGA){
		  // The cast requires the application object to be a SwappyAnalytics; one screen view hit
		  // is sent per creation.
		  Tracker t = ((SwappyAnalytics) ItemActivity.this.getApplication()).getTracker(SwappyAnalytics.TrackerName.APP_TRACKER);
		  t.setScreenName(TAG);
		  t.send(new HitBuilders.AppViewBuilder().build());
		 }
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is kept for the life of the screen and is also used from the worker thread in
		// SetListIntoPref.
		editor = preferences.edit();
		// Setting the font face and size
		Typeface normalFont = Typeface.createFromAsset(getAssets(),
				getResources().getString(R.string.normal_font));
		Typeface boldFont = Typeface.createFromAsset(getAssets(),
				getResources().getString(R.string.bold_font));
		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		imageExtendedGallery = (ExtendedGallery) findViewById(R.id.item_image_gallery);
		TextView itemName = (TextView) findViewById(R.id.item_name);
		TextView itemDescription = (TextView) findViewById(R.id.item_description);
		count_layout = (LinearLayout) findViewById(R.id.image_count);
		ImageButton btnBack = (ImageButton) findViewById(R.id.back_button);
		ImageButton btnEditItem = (ImageButton) findViewById(R.id.edit_item_button);
		ImageButton btnDeleteItem = (ImageButton) findViewById(R.id.delete_item_button);
		titleTextView.setTypeface(boldFont);
		// getInt returns the default 0 when the key is absent, which the else branch below treats
		// as no item to show.
		selectedItemId = preferences.getInt("selectedItemId", 0);
		if (selectedItemId != 0) {
			itemDescription.setText(preferences.getString("itemDescription_"
					+ selectedItemId, ""));
			itemName.setText(preferences.getString("itemName_" + selectedItemId,
					""));
			itemDescription.setTypeface(normalFont);
			itemName.setTypeface(boldFont);
		} else {
			Toast.makeText(this, "Something went wrong - Item could not be opened",
					Toast.LENGTH_LONG).show();
			// Nothing is loaded for a screen that closes; it is destroyed without starting.
			finish();
			return;
		}

		// The adapter is bound to an empty list first, so the gallery shows nothing until a fetch
		// succeeds, and nothing at all when offline.
		imageList = new ArrayList<String>();
		mAdapterForGallery = new ImageAdapterForGallery(this, imageList);
		imageExtendedGallery.setAdapter(mAdapterForGallery);

		// If internet is available, get all the item images else load none
		if (AlertDialogManager.checkInternetConnection(this))
			getItemImages();

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Launch the Edit Item Activity
		btnEditItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ItemActivity.this,
						EditItemActivity.class);
				// Only the new_item flag, set to false, goes with the intent; no item id is passed
				// as an extra.
				intent.putExtra("new_item", false);
				startActivity(intent);
			}
		});

		btnDeleteItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deleteItem();
			}
		});
	}

	/**
	 * Posts the id to the item pictures url on a new thread and stores the parsed urls. On success
	 * it fills the gallery and dots on the UI thread, and on any exception it only closes the
	 * progress dialog. The dialog is shown before the thread starts, and both paths close it.
	 */
	private void getItemImages() {
		AlertDialogManager.showProcess(ItemActivity.this,
				getResources().getString(R.string.alert_images_loading));
		new Thread(new Runnable() {
			public void run() {
				Utilities mUtilities = new Utilities();
				try {
					// The id is sent as its decimal string, so 12 becomes "12".
					String[] itemParam = { ""+selectedItemId };
					List<NameValuePair> nameValuePairList = mUtilities
							.getItemParameter(itemParam);
					String jsonResponse = mUtilities.makeHttpRequest(
							Constant.getItemPics_url, "POST", nameValuePairList);
					AppLog.Log(TAG, "Image Response: " + jsonResponse);
					ArrayList<ImageModel> imageModels = JsonParser
							.parseItemImageData(jsonResponse);
					AppLog.Log(TAG, "Return Image Size:" + imageModels.size());
					// Set on the worker thread and read on the UI thread. It sets the number of
					// dots and of preference urls read back.
					count = imageModels.size();
					// Runs before the UI runnable is posted, so getImagesFromPref reads urls that
					// are already committed.
					SetListIntoPref(imageModels);
					runOnUiThread(new Runnable() {
						public void run() {
							getImagesFromPref();
							// The list is filled before the dots are rebuilt from count, and both
							// come from the same fetch.
							setAdapterForGallery();
							AlertDialogManager.closeProcess();
						}
					});

				} catch (Exception e) {
					// A network or parse failure leaves the gallery and dots as the last
					// successful load left them.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialogManager.closeProcess();
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs again each time the screen returns to the foreground, for example after
		// EditItemActivity closes, so the images are fetched anew.
		if (AlertDialogManager.checkInternetConnection(this))
			getItemImages();
	}

	/**
	 * Rebuilds the dot indicator: it removes the old dots, adds count grey bold "." views and
	 * installs a selection listener on the gallery. With count 0 the row is left empty.
	 */
	private void setAdapterForGallery() {
		AppLog.Log(TAG, "List Size:" + count);
		counterDots = new TextView[count];
		// Clearing first keeps repeated loads from appending a second row of dots.
		count_layout.removeAllViews();
		for (int i = 0; i < count; i++) {
			counterDots[i] = new TextView(this);
			counterDots[i].setText(".");
			counterDots[i].setTextSize(45);
			counterDots[i].setTypeface(null, Typeface.BOLD);
			counterDots[i].setTextColor(getResources().getColor(
					R.color.light_grey_text));
			count_layout.addView(counterDots[i]);
		}
		imageExtendedGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// The gallery holds no more urls than there are dots, so pos stays within
						// counterDots; count may already be a newer load's.
						for (int i = 0; i < counterDots.length; i++) {
							counterDots[i].setTextColor(getResources()
									.getColor(R.color.light_grey_text));
						}
						// With three dots and pos 1, dots 0 and 2 turn grey and dot 1 turns blue.
						counterDots[pos].setTextColor(getResources().getColor(
								R.color.swappy_blue));

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Stores each url under "itemImage_<itemId>_<indexId>", for example "itemImage_12_0", in place
	 * of the slots an earlier fetch stored. Each commit writes synchronously, which is acceptable
	 * on this worker thread.
	 */
	protected void SetListIntoPref(ArrayList<ImageModel> imageModels) {
		// When the fetch returns no images nothing is removed, but getImagesFromPref still reads
		// no url because count is 0.
		if (count > 0) {
			// Clears every slot up to the limit first, so an index the server no longer sends
			// leaves no url behind.
			for (int i = 0; i < Constant.ITEM_IMAGES_LIMIT; i++) {
				editor.remove("itemImage_" + selectedItemId + "_" + i);
			}
			for (int i = 0; i < imageModels.size(); i++) {
				ImageModel imageModel = imageModels.get(i);
				// The slot is the server's indexId, not the list position, so urls can land in
				// slots with gaps between them.
				int imageIndex = imageModel.getIndexId();
				editor.putString("itemImage_" + selectedItemId + "_"
						+ imageIndex, imageModel.getImageUrl());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the six slots 0 to 5 that SetListIntoPref writes by indexId, up to count urls. If the
	 * server sends indices 0, 1 and 3 with count 3, all three are shown. Missing and empty keys are
	 * skipped.
	 */
	private void getImagesFromPref() {
		// The list is cleared before reading, so a refetch replaces the shown images instead of
		// adding to them.
		imageList.clear();
		for (int i = 0; i < Constant.ITEM_IMAGES_LIMIT && imageList.size() < count; i++) {
			String url = preferences.getString("itemImage_" + selectedItemId
					+ "_" + i, "");
			if (!url.equals("")) {
				imageList.add(url);
			}
		}
		AppLog.Log(TAG, "Item Image List: " + imageList);
		mAdapterForGallery.notifyDataSetChanged();
	}

	// Snippet for image gallery
	private class ImageAdapterForGallery extends ArrayAdapter<String> {
		Activity mActivity;
		private LayoutInflater mInflater;
		AQuery aQuery;		
		private ImageOptions options;

		public ImageAdapterForGallery(Activity context, List<String> objects) {
			super(context, R.layout.gallery_item_profile, objects);
			mActivity = context;
			mInflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Log.i("Item Activity", "Item image list size:" + objects.size());
					
			// Memory and file caching are both off, so each bind downloads its url again; images
			// fade in.
			options = new ImageOptions();
			options.memCache = false;
			options.fileCache = false;
			options.animation = AQuery.FADE_IN;
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public String getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when no view is offered for reuse, and its ImageView is
			// kept in a ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gallery_item_profile, null);
				// The AQuery is created only when a row is inflated and then shared; it is rooted
				// in the row it loads, so progress() below finds that row's progress view.
				aQuery = new AQuery(convertView);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// recycle moves the shared AQuery onto the reused row, so the progress id below is
				// looked up within that row.
				aQuery.recycle(convertView);
			}
			// The ImageView's id is set to the row position, for example 2 for the third image.
			holder.imageview.setId(position);
		if (getItem(position) != null) {
			aQuery.id(holder.imageview)
			.image(getItem(position), options).progress(R.id.pbGalleryItemImage);
		}	else{
			AppLog.Log(TAG, "Image bitmap is null");
		}
			return convertView;
		}
		class ViewHolder {
			ImageView imageview;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Function to delete item
	 * */
	private void deleteItem() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				ItemActivity.this);
		alertDialogBuilder
				.setMessage(
						getResources().getString(R.string.confirm_item_delete))
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								AlertDialogManager.showProcess(
										ItemActivity.this, getResources()
												.getString(
														R.string.alert_item_deleting));
								new Thread(new Runnable() {
									public void run() {
										Utilities mUtilities = new Utilities();
										try {
											String[] itemParam = { ""+ selectedItemId};
											List<NameValuePair> nameValuePairList = mUtilities
													.getItemParameter(itemParam);
											String jsonResponse = mUtilities
													.makeHttpRequest(
															Constant.deleteItem_url,
															"POST",
															nameValuePairList);
											AppLog.Log(TAG,
													"Delete Item Response: "
															+ jsonResponse);
											// Whatever message the parser returns is shown as the
											// toast, and the screen then closes. Only an exception
											// takes the error path.
											final String msg = JsonParser
													.parseDeleteItemResponse(jsonResponse);
											runOnUiThread(new Runnable() {
												public void run() {
													// A null value passed to putString removes the key,
													// so a later ItemActivity opened without a new
													// selection reads 0.
													editor.putString(
															"selectedItemId",
															null);
													editor.commit();
													Toast.makeText(
															ItemActivity.this,
															msg,
															Toast.LENGTH_LONG)
															.show();
													AlertDialogManager
															.closeProcess();
													finish();
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
											runOnUiThread(new Runnable() {
												public void run() {
													AlertDialogManager
															.closeProcess();
													// On failure the screen stays open, showing the
													// error_server alert.
													AlertDialogManager.generalAlert(ItemActivity.this, null, getResources().getString(R.string.error_server), false);
												}
											});
										}
									}
								}).start();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Activity start and stop reporting uses a separate flag from the screen view hit sent in
		// onCreate.
		if (Constant.enableGA2)
			GoogleAnalytics.getInstance(ItemActivity.this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Constant.enableGA2)
			GoogleAnalytics.getInstance(ItemActivity.this).reportActivityStop(this);
	}
}
