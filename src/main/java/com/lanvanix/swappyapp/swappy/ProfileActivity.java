/*
 * Shows the user's stored first name and a swipeable gallery of profile images, with a row of dots
 * marking the selected image. On creation and on every resume, when a connection is available, a
 * worker thread posts the stored "facebookId" to the profile-picture endpoint. It parses the reply
 * into ImageModel entries and writes their URLs into default SharedPreferences slots keyed by
 * index. Back on the UI thread, imageList is refilled from those slots, the adapter is notified
 * and the dots are rebuilt. The shared field count, set from the parsed size, limits both how many
 * slots are read and how many dots are made.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class ProfileActivity extends Fragment {
	private static final String TAG = "Profile Activity";
	private ExtendedGallery imageExtendedGallery;
	private ArrayList<String> imageList;
	private ImageAdapterForGallery mAdapterForGallery;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Number of images in the last parsed response, written on the worker thread before the UI
	 * runnable is posted; it stays 0 until a load succeeds.
	 */
	private int count;
	private LinearLayout count_layout;
	/**
	 * Indexed by gallery position, so the selection listener can highlight the dot for the chosen
	 * item.
	 */
	private TextView[] counterDots;
	
	@Override
	public View getView() {
		return super.getView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view to its
		// container.
		View view = inflater.inflate(R.layout.main_fragment_profile, null);

		/**
		 * Get Tracker
		 */
		if(Constant.enableGA){
			Tracker t = ((SwappyAnalytics) getActivity().getApplication())
					.getTracker(SwappyAnalytics.TrackerName.APP_TRACKER);
			t.setScreenName(TAG);
			t.send(new HitBuilders.AppViewBuilder().build());
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Kept as a field so SetListIntoPref can write through the same editor.
		editor = preferences.edit();
		
		final Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.bold_font));
		
		imageExtendedGallery = (ExtendedGallery) view.findViewById(R.id.imageExtendedGallery);
		TextView profileName = (TextView) view.findViewById(R.id.profile_name);
		count_layout = (LinearLayout) view.findViewById(R.id.image_count);
		// matches("") is true only for an empty string, so the layout's default text stays when no
		// first name was stored.
		if (!preferences.getString("firstName", "").matches("")) {
			profileName.setText(preferences.getString("firstName", ""));
			profileName.setTypeface(boldFont);
		}
		// The adapter wraps this exact list, so getImagesFromPref refills it in place and notifies
		// instead of building a new adapter.
		imageList = new ArrayList<String>();
		mAdapterForGallery = new ImageAdapterForGallery(getActivity(),
				imageList);
		imageExtendedGallery.setAdapter(mAdapterForGallery);
		if (AlertDialogManager.checkInternetConnection(getActivity())) {
			getProfileImages();
		}
		
		return view;
	}

	/**
	 * Fetches the profile images for the stored facebookId off the UI thread, stores them in
	 * preferences, then rebuilds the gallery on the UI thread while the fragment is still shown.
	 * The progress dialog is closed on success and on any exception.
	 */
	private void getProfileImages() {
		// Captured before the thread starts, so the posted runnables still have an Activity to
		// post to and show alerts with if getActivity() later returns null.
		final Activity activity = getActivity();
		AlertDialogManager.showProcess(activity, getResources().getString(R.string.alert_images_loading));
		new Thread(new Runnable() {
			@Override
			public void run() {
				Utilities mUtilities = new Utilities();
				try {
					// An unset id is sent as the empty default value.
					String param[] = { preferences.getString("facebookId", "") };

					List<NameValuePair> userProfileNameValuePairList = mUtilities
							.getProfileParameter(param);

					// getting JSON string from URL
					String jsonResponse = mUtilities.makeHttpRequest(
							Constant.getProfilePic_url, "POST",
							userProfileNameValuePairList);
					AppLog.Log(TAG, "Image Response: " + jsonResponse);
					ArrayList<ImageModel> imageModels = JsonParser.parseProfileImageData(jsonResponse);
					AppLog.Log(TAG, "Return Image Size:"+imageModels.size());
					// Set before runOnUiThread posts the update, so getImagesFromPref and
					// setAdapterForGallery read the new size.
					count = imageModels.size();
					SetListIntoPref(imageModels);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// setAdapterForGallery calls getActivity() and getResources(), which
							// need an attached fragment, while the dialog is closed either way.
							if (isAdded()) {
								getImagesFromPref();
								setAdapterForGallery();
							}
							AlertDialogManager.closeProcess();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialogManager.closeProcess();
							AlertDialogManager.generalAlert(activity, null, activity.getResources().getString(R.string.error_server), false);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onResume() {
		// Runs on every return to the foreground, including right after onCreateView on first
		// display, so the gallery reflects the server's current images.
		super.onResume();
		if(AlertDialogManager.checkInternetConnection(getActivity())){
			getProfileImages();
		}
	}

	private void setAdapterForGallery() {
		AppLog.Log(TAG, "List Size:" + count);
		// one dot per image, the selected image's dot is highlighted
		counterDots = new TextView[count];
		// Dots from an earlier load are dropped, so repeated loads don't add to the row.
		count_layout.removeAllViews();

		for (int i = 0; i < count; i++) {
			counterDots[i] = new TextView(getActivity());
			counterDots[i].setText(".");
			counterDots[i].setTextSize(45);
			counterDots[i].setTypeface(null, Typeface.BOLD);
			counterDots[i].setTextColor(getResources().getColor(R.color.light_grey_text));
			count_layout.addView(counterDots[i]);
		}

		imageExtendedGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(
							AdapterView<?> parent, View view,
							int pos, long id) {

						// Every dot is reset before one is highlighted; with three images and pos
						// 1, dots 0 and 2 are grey and dot 1 is blue.
						for (int i = 0; i < counterDots.length; i++) {
							counterDots[i].setTextColor(getResources()
									.getColor(R.color.light_grey_text));
						}
						counterDots[pos].setTextColor(getResources().getColor(
								R.color.swappy_blue));
					}

					@Override
					public void onNothingSelected(
							AdapterView<?> arg0) {
					}
				});
	}

	/**
	 * Stores each URL under "profileImage_" plus its server indexId, in place of the slots an
	 * earlier load stored; with count 0 nothing is written.
	 */
	protected void SetListIntoPref(ArrayList<ImageModel> imageModels) {
		if (count > 0) {
			for (int i = 0; i < Constant.PROFILE_IMAGES_LIMIT; i++) {
				// Every slot up to the limit is cleared first, so an image that is no longer
				// returned doesn't linger under its old index.
				editor.remove("profileImage_" + i);
			}
			for (int i = 0; i < imageModels.size(); i++) {
				ImageModel imageModel = imageModels.get(i);
				int imageIndex = imageModel.getIndexId();
				// The key uses the server's indexId, not the list position, so slots can have
				// gaps; indexIds 0 and 3 write profileImage_0 and profileImage_3.
				editor.putString("profileImage_" + imageIndex, imageModel.getImageUrl());
				// The first commit also writes the removals queued above; each commit is
				// synchronous, so the later read on the UI thread sees the new values.
				editor.commit();
			}
		}
	}

	/**
	 * Keys are read back by the slots 0 to 5 that were written by indexId, up to count entries, so
	 * an image with indexId 2 in a response of two images is shown; a missing or empty key is
	 * skipped.
	 */
	private void getImagesFromPref() {
		imageList.clear();
		for (int i = 0; i < Constant.PROFILE_IMAGES_LIMIT && imageList.size() < count; i++) {
			String str = preferences.getString("profileImage_" + i, "");
			if (!str.equals("")) {
				imageList.add(str);
			}
		}
		AppLog.Log(TAG, "Profile Image List: "+imageList);
		mAdapterForGallery.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * To set ImageAdapterForGallery in Gallery view
	 */
	private class ImageAdapterForGallery extends ArrayAdapter<String> {
		AQuery aQuery;
		/**
		 * Set when the adapter is built in onCreateView, while the fragment is attached.
		 */
		Activity mActivity = getActivity();
		private LayoutInflater mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private ImageOptions options;

		public ImageAdapterForGallery(Context context, List<String> list) {
			super(context, R.layout.gallery_item_profile, list);
			Log.i(TAG, "Profile image list size:" + list.size());
			options = new ImageOptions();
			// With both caches off, each bind downloads the image again.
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.gallery_item_profile, null);
				// Only created for a freshly inflated row; recycled rows reuse the last instance,
				// rooted again in the row so progress() below finds that row's progress view.
				aQuery = new AQuery(convertView);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				aQuery.recycle(convertView);
			}
			// The holder keeps the reference, so the row's ImageView is reached through it once
			// its id is replaced by the position.
			holder.imageview.setId(position);
			if(getItem(position)!=null){
				// progress() shows the row's own progress bar while the download runs; null
				// entries are only logged and the view is left as it is.
				aQuery.id(holder.imageview).image(getItem(position), options).progress(R.id.pbGalleryItemImage);
			} else {
				Log.i(TAG, "image bitmap is null");
			}
			return convertView;
		}

		class ViewHolder {
			ImageView imageview;
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A separate flag from enableGA; start and stop are reported in matching pairs from
		// onStart and onStop.
		if(Constant.enableGA2){
			GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(Constant.enableGA2){
			GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
		}
	}
}
