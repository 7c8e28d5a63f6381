/*
 * Runs the app's main screen: a content area holding one section fragment at a time, inside a
 * two-sided sliding menu. The left menu switches sections and opens share, feedback and about
 * dialogs; the right menu lists the matches for the selected item, and each time it opens a
 * background task downloads them, stores them in the local database and swaps them into the list
 * on the main thread. Four flags record the current section and decide what the right title-bar
 * button does. Location results are sent to the server and used to set the session's currency and
 * distance units.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.lanvanix.swappyapp.swappy.pojo.LikedMatchesData;
import com.lanvanix.swappyapp.swappy.utility.AlertDialogManager;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.DatabaseHandler;
import com.lanvanix.swappyapp.swappy.utility.LocationFinder;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;
import com.lanvanix.swappyapp.swappy.utility.Utilities;
import com.lanvanix.swappyapp.swappy.utility.Utility;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

/**
 * Serves as the click listener for all nine menu rows and as the open listener of the right menu,
 * so every opening of that menu reloads the match list.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends SherlockFragmentActivity implements
		View.OnClickListener, SlidingMenu.OnOpenListener {
	private static final String TAG = "Main Activity";
	private TextView rightMenuTitle, titleText;
	/**
	 * Default shared preferences; onCreate reads them first, and most of the screen's text and
	 * image URLs come from keys in them.
	 */
	private SharedPreferences preferences;
	/**
	 * Editor used only in onCreate to clear the first-launch flag.
	 */
	private SharedPreferences.Editor editor;
	private ImageView profileImage, profileBackground, itemImage, itemBackground,
			titleLogo;
	public LinearLayout profileBtn,homeBtn,itemsBtn,messagesBtn,settingsBtn,inviteBtn,feedbackBtn,aboutBtn,itemBtn;
	/**
	 * Current content section. Each switch sets one flag true and the rest false. All start false,
	 * so until a section is picked the right title button falls through to opening the matches
	 * menu.
	 */
	private boolean flagForProfile, flagForHome, flagForItems,
			flagForSettings;
	/**
	 * Backing list of the right-menu adapter. New results are copied into this same instance
	 * rather than replacing it, so the adapter keeps seeing them.
	 */
	private ArrayList<MatchesModel> arrayList;
	private ListView matchesListView;
	private MatchedDataAdapter adapter;
	/**
	 * Its icon changes with the section (answer, add, edit, done), matching the action its click
	 * handler picks from the flags.
	 */
	private ImageButton buttonRightMenu;
	/**
	 * Set up by the MatchedDataAdapter constructor with file and memory caching turned on.
	 */
	private ImageOptions options;


	/**
	 * Left side holds navigation and right (secondary) side holds the matches list; built and
	 * attached in onCreate before any menu view is looked up.
	 */
	public SlidingMenu menu;
	
	/**
	 * Shared helper for HTTP requests, request parameter lists, circle crops and app directories.
	 */
	private Utilities mUtilities = new Utilities();

	// FOR LOCATION UPDATE
	private double mLatitude = 0.0;
	/**
	 * A 0.0 in either coordinate means "no fix yet": fetchLocation re-fetches on it and
	 * updateLocation refuses to send it.
	 */
	private double mLongitude = 0.0;
	/**
	 * Set after the first location check in onResume so later resumes skip it. It is cleared when
	 * the user is sent to location settings, so the check runs again on return.
	 */
	private Boolean onceCheckLocation = false;

	/**
	 * Callback handed to LocationFinder; all state changes it makes are posted to the main thread
	 * with runOnUiThread.
	 */
	LocationFinder.LocationResult mLocationResult = new LocationFinder.LocationResult() {
		@Override
		public void gotLocation(double latitude, double longitude) {
			AppLog.Log(
					TAG,
					"Re-fetched Location -> Lat:" + String.valueOf(latitude)
							+ ", Long:" + String.valueOf(longitude));

			// A fix with either coordinate exactly 0 counts as a failure and leaves the stored
			// coordinates untouched.
			if (latitude != 0.0 && longitude != 0.0) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Coordinates are stored before updateLocation is started, because that
						// task reads the fields, not parameters.
						mLatitude = latitude;
						mLongitude = longitude;
						new updateLocation().execute();
						AppLog.Log(TAG,
								"Got Location SUCCESS -> Lat and Long set to global variables.");
						// Reverse-geocodes one address; its ISO country code picks both the
						// currency symbol and the distance unit.
						Geocoder gc = new Geocoder(MainActivity.this);
						try {
							String countryCode = gc.getFromLocation(mLatitude,
									mLongitude, 1).get(0).getCountryCode();
							// Currency.getInstance with a country-only Locale returns that
							// country's currency, for example "FR" gives the euro; the symbol's
							// form depends on the device's default locale.
							AppLog.Log(TAG, Currency.getInstance(
									new Locale("", countryCode)).getSymbol());

							SessionManager mSessionManager = new SessionManager(
									MainActivity.this);
							mSessionManager.setCurrencyUnit(Currency
									.getInstance(new Locale("", countryCode))
									.getSymbol());
							// ISO 3166 code of the United Kingdom is "GB"
							if (countryCode.equals("GB")
									|| countryCode.equals("US")) {
								// Only the codes "GB" and "US" get miles; every other country code
								// gets "km".
								mSessionManager.setDistanceUnit("mi");
							} else {
								mSessionManager.setDistanceUnit("km");
							}
						} catch (Exception e) {
							// No geocoder, no address (at sea) or no country code.
							e.printStackTrace();
						}
					}
				});
			} else {
				AppLog.Log(TAG, "Got Location FAIL -> Lat or Long was 0");
			}

		}
	};

	/**
	 * Order matters: preferences are loaded before any read, the layout is set before
	 * findViewById, and the sliding menu is built and attached before initLayoutComponent, because
	 * the menu buttons and list live in the menu layouts. Without that, matchesListView would be
	 * null when its listener is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();

		setContentView(R.layout.main_fragment_holder);
		// A missing key reads as true, so the first launch finds it absent and stores false.
		if (preferences.getBoolean("isFirstTime", true)) {
			this.editor.putBoolean("isFirstTime", false);
			this.editor.commit();
		}
		titleLogo = (ImageView) findViewById(R.id.title_logo);
		titleText = (TextView) findViewById(R.id.title_text);
		// The bold font is loaded from an asset whose path is held in a string resource.
		Typeface boldFont = Typeface.createFromAsset(getAssets(), getResources()
				.getString(R.string.bold_font));
		titleText.setTypeface(boldFont);
		// The home section shows the logo instead of a title, so onCreate starts in that state.
		titleText.setVisibility(View.GONE);
		titleLogo.setVisibility(View.VISIBLE);
		menu = new SlidingMenu(this);
		// LEFT_RIGHT enables both the primary (left) and the secondary (right) menu;
		// TOUCHMODE_MARGIN lets a swipe open them only from the screen edge.
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setMenu(R.layout.menu_left);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setSecondaryMenu(R.layout.menu_right);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow_left);
		menu.setSecondaryShadowDrawable(R.drawable.shadow_right);
		menu.setFadeDegree(0.35f);
		// SLIDING_CONTENT slides only the content view, leaving the window's title area in place.
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setSlidingEnabled(true);
	
		// Title of the right menu, showing the name of the currently selected item.
		rightMenuTitle = (TextView) menu.findViewById(R.id.menu_item_name);

		final View leftMenuView = menu.getMenu();
		final View rightMenuView = menu.getSecondaryMenu();

		initLayoutComponent(leftMenuView, rightMenuView);
		// Makes onOpen run each time the right menu opens, which reloads the matches.
		menu.setSecondaryOnOpenListner(this);

		// Clearing choices and notifying removes the pressed highlight before acting. Status "1"
		// opens the chat for that match and then closes the menu; any other status shows the "item
		// swapped" alert instead.
		matchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				matchesListView.clearChoices();
				adapter.notifyDataSetChanged();
				MatchesModel matchedDataForListView = (MatchesModel) parent.getItemAtPosition(position);

				if (matchedDataForListView.getStatus().equals("1")) {
					Bundle mBundle = new Bundle();
					mBundle.putString("matchedItemId", matchedDataForListView.getItemId());
					mBundle.putString("matchedOwnerId", matchedDataForListView.getOwnerId());
					mBundle.putString("check_for_push", "1");
					Intent mIntent = new Intent(MainActivity.this, ChatActivity.class);
					mIntent.putExtras(mBundle);
					startActivity(mIntent);
					menu.toggle();
				}
				else
					AlertDialogManager.generalAlert(MainActivity.this,
							getResources().getString(R.string.alert_item_swapped_title),
							getResources().getString(R.string.alert_item_swapped),
							false);

			}
		});
		buttonRightMenu = (ImageButton) findViewById(R.id.button_right_menu);
		ImageButton menuBtn = (ImageButton) findViewById(R.id.button_menu);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The left menu opens only when checkInternetConnection returns true.
				if (AlertDialogManager.checkInternetConnection(MainActivity.this)) {
					toggleMenu(v);
				}

			}
		});

		// If any menu view is missing, registration stops at that line and the exception is logged
		// instead of crashing onCreate.
		try {
			profileBtn.setOnClickListener(this);
			homeBtn.setOnClickListener(this);
			itemsBtn.setOnClickListener(this);
			messagesBtn.setOnClickListener(this);
			settingsBtn.setOnClickListener(this);
			inviteBtn.setOnClickListener(this);
			feedbackBtn.setOnClickListener(this);
			aboutBtn.setOnClickListener(this);
			itemBtn.setOnClickListener(this);
		} catch (Exception e) {
			AppLog.handleException("onCreate   Exception  ", e);
		}

		arrayList = new ArrayList<MatchesModel>();

		// The adapter and the activity share arrayList, so updating it in place and notifying is
		// enough to refresh the rows.
		adapter = new MatchedDataAdapter(this, arrayList);

		matchesListView.setAdapter(adapter);

		// The flags are checked in a fixed order (profile, items, settings), and the matches menu
		// is the fallback. The settings branch finds the fragment by the tag openSettings gives
		// it.
		buttonRightMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (AlertDialogManager.checkInternetConnection(MainActivity.this)) {
					if (flagForProfile) {
						Intent mIntent = new Intent(MainActivity.this, EditProfileActivity.class);
						startActivity(mIntent);
					} else if (flagForItems) {
						Intent intent = new Intent(MainActivity.this, EditItemActivity.class);
						intent.putExtra("new_item", true);
						startActivity(intent);
					} else if (flagForSettings) {
						SettingActivity fragment = (SettingActivity) getSupportFragmentManager().findFragmentByTag("SettingsFragment");
						fragment.saveUserPreferences();
					} else {
						toggleRightMenu(v);
					}
				}
			}
		});

		TextView userName = (TextView) findViewById(R.id.profile_text);
		userName.setText(preferences.getString("firstName", ""));

		// 0 means no item is selected. Item names are stored per id, so id 42 reads the key
		// "itemName_42".
		if (preferences.getInt("selectedItemId", 0) != 0) {
			int selectedItemId = preferences.getInt("selectedItemId", 0);
			rightMenuTitle.setText(preferences.getString("itemName_" + selectedItemId, ""));
		}

		// The container is empty on creation, so the home fragment is added rather than replaced.
		try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			HomeActivity fragment = new HomeActivity();
			ft.add(R.id.activity_main_content_fragment, fragment);
			ft.commit();
		} catch (Exception e) {
			AppLog.handleException("onCreate Exception ", e);

		}
		// The last-active request does blocking network I/O, so it runs on its own thread; Android
		// forbids network calls on the main thread.
		new Thread(new Runnable() {
			public void run() {
				updateLastActive();
			}
		}).start();

	}

	/**
	 * Switches to the settings section unless it is already shown, in which case it only toggles
	 * the menu. When fromHome is true, the fragment gets the isLocationNeeded argument and the
	 * menu is left alone; from the left menu the menu is closed after the switch.
	 */
	public void openSettings(boolean fromHome) {
		if (AlertDialogManager.checkInternetConnection(MainActivity.this)) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (flagForSettings) {
				menu.toggle();
			} else {
				buttonRightMenu.setImageResource(R.drawable.ic_done_white_48dp);
				titleText.setText(getResources().getString(R.string.l_menu_settings));
				titleText.setVisibility(View.VISIBLE);
				titleLogo.setVisibility(View.GONE);
				SettingActivity fragment = new SettingActivity();
				flagForHome = false;
				flagForItems = false;
				flagForProfile = false;
				flagForSettings = true;
				if (fromHome) {
					Bundle bundle = new Bundle();
					bundle.putBoolean(Constant.isLocationNeeded, true);
					fragment.setArguments(bundle);
				}
				// The tag "SettingsFragment" must match the lookup in the right-button handler,
				// which calls saveUserPreferences on it.
				ft.replace(
						R.id.activity_main_content_fragment,
						fragment, "SettingsFragment");
				ft.commit();
				if (!fromHome) {
					menu.toggle();
				}
			}
		}
	}

	/**
	 * Looks views up in the two menu roots, not in the activity layout, because these rows exist
	 * only inside the menu layouts.
	 */
	private void initLayoutComponent(View leftMenu, View rightMenu) {
		// initLayoutComponent left menu
		profileImage = (ImageView) leftMenu.findViewById(R.id.profile_image);
		profileBackground = (ImageView) leftMenu.findViewById(R.id.profile_background);
		profileBtn = (LinearLayout) leftMenu.findViewById(R.id.profile);
		homeBtn = (LinearLayout) leftMenu.findViewById(R.id.home);
		itemsBtn = (LinearLayout) leftMenu.findViewById(R.id.items);
		messagesBtn = (LinearLayout) leftMenu.findViewById(R.id.messages);
		settingsBtn = (LinearLayout) leftMenu.findViewById(R.id.settings);
		inviteBtn = (LinearLayout) leftMenu.findViewById(R.id.invite);
		feedbackBtn = (LinearLayout) leftMenu.findViewById(R.id.feedback);
		aboutBtn = (LinearLayout) leftMenu.findViewById(R.id.about);

		// initLayoutComponent right menu
		matchesListView = (ListView) rightMenu.findViewById(R.id.menu_right_ListView);
		itemBtn = (LinearLayout) rightMenu.findViewById(R.id.item_title_row);
		itemImage = (ImageView) rightMenu.findViewById(R.id.menu_item_image);
		itemBackground = (ImageView) rightMenu.findViewById(R.id.item_background);

	}

	/**
	 * Sends a blocking POST built from the stored facebookId (empty when missing). The response is
	 * only logged and any failure is printed, so the screen never learns the outcome.
	 */
	private void updateLastActive() {
		AppLog.Log(TAG, "Updating Last Active Session...");

		String[] params = new String[] { preferences.getString("facebookId", "") };

		try {
			List<NameValuePair> updateLastActiveNameValuePairList = mUtilities
					.getUpdateLastActiveParameter(params);
			String response = mUtilities.makeHttpRequest(
					Constant.updateLastActive_url, "POST",
					updateLastActiveNameValuePairList);

			AppLog.Log(TAG, "updateLastActive response: " + response);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the network provider is checked. When it is off the user is asked to enable location;
	 * when it is on a refresh is forced even if coordinates are already stored.
	 */
	private void checkLocationEnabled() {
		// Check whether the network location provider is enabled
		LocationManager locationManagerResume = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean netloc_enabled = locationManagerResume
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!netloc_enabled) {
			showLocationDisabledAlertToUser();
		} else {
			fetchLocation(true);
		}
	}

	/**
	 * The dialog cannot be dismissed by back. OK opens system location settings and re-arms the
	 * onResume check; Cancel calls fetchLocation(false), which fetches only if no coordinates are
	 * stored.
	 */
	private void showLocationDisabledAlertToUser() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(
						getResources().getString(
								R.string.alert_location_disabled))
				.setCancelable(false)
				.setPositiveButton(R.string.okay,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								onceCheckLocation = false;
								Intent callLocationSettingIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callLocationSettingIntent);
							}
						});

		alertDialogBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						fetchLocation(false);
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	// FETCH LOCATION
	private void fetchLocation(Boolean force) {
		// We fetch the location if lat or long was (0,0) or force was passed in
		if (mLatitude == 0.0 || mLongitude == 0.0 || force) {
			Log.i(TAG,
					"mLatitude or mLongitude was 0. Now attempt to re-fetch the location...");
			// The task is started on the main thread because its onPreExecute shows a dialog and
			// starts LocationFinder on the calling thread.
			runOnUiThread(new Runnable() {
				public void run() {
					new fetchLocation().execute();
				}
			});
		}
	}

	private void testPush() {
		AppLog.Log(TAG, "Google Registration ID: "
				+ preferences.getString("registration_id", ""));

		String[] params = new String[] {
				preferences.getString("registration_id", ""), "Test Message" };

		try {
			List<NameValuePair> testNotificationNameValuePairList = mUtilities
					.getTestNotificationReq(params);
			String response = mUtilities.makeHttpRequest(
					Constant.testNotification_url, "POST",
					testNotificationNameValuePairList);

			AppLog.Log(TAG, "testPush response: " + response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches swiping between the whole screen and none at all; neither branch goes back to the
	 * edge-only mode set in onCreate.
	 */
	public void setMenuTouchFullScreenEnable(boolean isEnable) {
		if (isEnable) {
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	@Override
	public void onOpen() {
		AppLog.Log(TAG, "onOpen");
		getLikedMatches();
	}

	/**
	 * Downloads the profile picture from the "profileImage_0" key on a worker thread, then on the
	 * main thread sets a blurred copy as the header background and a circle crop as the avatar. A
	 * failed download leaves the background unchanged.
	 */
	private void setMenuProfilePic() {
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmapImage = Utility.getBitmapFromURL(preferences
						.getString("profileImage_0", ""));
				runOnUiThread(new Runnable() {
					public void run() {
						if (bitmapImage != null) {
							profileBackground.setImageBitmap(Utility.fastBlur(bitmapImage, 8));
						}
						Bitmap circleBitmap = mUtilities.createCircleImageView(
								bitmapImage, getResources().getDimension(
										R.dimen.menu_left_large_circle_image_size));
						if (circleBitmap != null) {
							profileImage.setImageBitmap(circleBitmap);
						}
						// setBackground exists only from API 16; older devices use the deprecated
						// setBackgroundDrawable.
						if (Build.VERSION.SDK_INT < 16) {
							profileImage.setBackgroundDrawable(null);
						} else {
							profileImage.setBackground(null);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Same as setMenuProfilePic but for the selected item; it does nothing when no item is
	 * selected. The URL key is built from the id, so id 7 reads "itemImage_7_0", and it is read on
	 * the main thread before the download starts.
	 */
	private void setMenuItemPic() {
		if (preferences.getInt("selectedItemId", 0) != 0) {
			int selectedItemId = preferences.getInt("selectedItemId", 0);
			final String itemImageUrl = preferences.getString("itemImage_" + selectedItemId + "_0", "");
			new Thread(new Runnable() {
				public void run() {
					final Bitmap bitmapImage = Utility.getBitmapFromURL(itemImageUrl);
					runOnUiThread(new Runnable() {
						public void run() {
							if (bitmapImage != null) {
								itemBackground.setImageBitmap(Utility.fastBlur(bitmapImage, 8));
							}
							Bitmap circleBitmap = mUtilities.createCircleImageView(bitmapImage,
									getResources().getDimension(R.dimen.menu_right_large_circle_image_size));
							if (circleBitmap != null) {
								itemImage.setImageBitmap(circleBitmap);
							}
							if (Build.VERSION.SDK_INT < 16) {
								itemImage.setBackgroundDrawable(null);
							} else {
								itemImage.setBackground(null);
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Sends the selected item id as a string; with nothing selected that string is "0".
	 */
	private void getLikedMatches() {
		AppLog.Log(TAG, "getLikedMatches");
		int selectedItemId = preferences.getInt("selectedItemId", 0);
		String[] params = new String[] { "" + selectedItemId };
		new BackgroundTaskForGetLikedMatches().execute(params);
	}

	/**
	 * Called from the title menu button and after each left-menu section switch, where it closes
	 * the open menu.
	 */
	public void toggleMenu(View v) {
		menu.toggle();
	}

	/**
	 * Opening the secondary menu triggers onOpen and so a reload of the matches.
	 */
	public void toggleRightMenu(View v) {
		menu.showSecondaryMenu();
	}

	/**
	 * Back first deals with an open menu; only when no menu is showing does the default behaviour
	 * run.
	 */
	@Override
	public void onBackPressed() {
		if (menu.isMenuShowing()) {
			menu.toggle();
		} else if (menu.isSecondaryMenuShowing()) {
			menu.showSecondaryMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.Log(TAG, " MainActivity   onResume  called");
		if (AlertDialogManager.checkInternetConnectionAndFinish(this)) {

			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				AppLog.Log(TAG, "onResume Extras Open Right Menu: "
						+ extras.getBoolean("startMainWithOpenRightMenu"));
				// performClick goes through the right-button handler, so the matches menu opens
				// only when no section flag is set.
				if (extras.getBoolean("startMainWithOpenRightMenu")) {
					buttonRightMenu.performClick();
				}
				// Removing the extra stops a later resume of the same intent from reopening the
				// menu.
				getIntent().removeExtra("startMainWithOpenRightMenu");
			} else {
				AppLog.Log(TAG, "onResume Extras EMPTY");
				// Check location on resume
				if (!onceCheckLocation) {
					checkLocationEnabled();
					onceCheckLocation = true;
				}
			}

			setMenuProfilePic();
			setMenuItemPic();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

		// Closes any progress dialog opened through AlertDialogManager.showProcess, such as the
		// ones the tasks below open, so it does not outlast the visible screen.
		AlertDialogManager.closeProcess();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AlertDialogManager.closeProcess();
	}

	/**
	 * One transaction is begun up front but is committed only by the branches that switch the
	 * content fragment; the other branches leave it unused. Dispatch is by the clicked view's id.
	 */
	public void onClick(View v) {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (v.getId() == R.id.home) {

			// Unlike the other sections, home is replaced even when it is already shown, because
			// no flag is checked first.
			if (AlertDialogManager.checkInternetConnection(MainActivity.this)) {

				HomeActivity fragment = new HomeActivity();
				buttonRightMenu.setImageResource(R.drawable.ic_question_answer_white_48dp);
				titleLogo.setVisibility(View.VISIBLE);
				titleText.setVisibility(View.GONE);
				flagForHome = true;
				flagForItems = false;
				flagForProfile = false;
				flagForSettings = false;
				ft.replace(
						R.id.activity_main_content_fragment,
						fragment);
				ft.commit();

				menu.toggle();
			}
		} else if (v.getId() == R.id.items
				|| v.getId() == R.id.item_title_row) {

			if (AlertDialogManager.checkInternetConnection(MainActivity.this)) {

				// Already on items, so only the menu is closed.
				if (flagForItems) {
					menu.toggle();
				} else {
					// The add icon matches the right button's items branch, which opens
					// EditItemActivity for a new item.
					buttonRightMenu.setImageResource(R.drawable.ic_add_white_48dp);

					ItemsActivity fragment = new ItemsActivity();
					titleText.setText(getResources().getString(R.string.l_menu_items));
					titleText.setVisibility(View.VISIBLE);
					titleLogo.setVisibility(View.GONE);
					flagForHome = false;
					flagForItems = true;
					flagForProfile = false;
					flagForSettings = false;
					ft.replace(
							R.id.activity_main_content_fragment,
							fragment);
					ft.commit();
					menu.toggle();
				}

			}
		} else if (v.getId() == R.id.profile) {

			if (AlertDialogManager.checkInternetConnection(MainActivity.this)) {
				if (flagForProfile) {
					menu.toggle();
				} else {
					// The edit icon matches the right button's profile branch, which opens
					// EditProfileActivity.
					buttonRightMenu.setImageResource(R.drawable.ic_create_white_48dp);

					ProfileActivity fragment = new ProfileActivity();
					titleText.setText(getResources().getString(R.string.l_menu_profile));
					titleText.setVisibility(View.VISIBLE);
					titleLogo.setVisibility(View.GONE);
					flagForHome = false;
					flagForItems = false;
					flagForProfile = true;
					flagForSettings = false;
					ft.replace(
							R.id.activity_main_content_fragment,
							fragment);
					ft.commit();
					menu.toggle();
				}

			}

		} else if (v.getId() == R.id.settings) {
			// false means the call came from the left menu, so openSettings closes the menu after
			// switching.
			openSettings(false);
		} else if (v.getId() == R.id.messages) {

			if (AlertDialogManager.checkInternetConnection(MainActivity.this)) {
				toggleRightMenu(v);
			}

		} else if (v.getId() == R.id.invite) {

			if (AlertDialogManager.checkInternetConnection(MainActivity.this)) {

				// Plain-text share with a subject, and a body made of a string resource followed
				// by a store search URL built from this app's package name. The email extra holds
				// one empty address.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						getResources().getString(R.string.share_intent_subject));
				sendIntent
						.putExtra(
								Intent.EXTRA_TEXT,
								getResources().getString(
										R.string.share_intent_body)
										+ "https://play.google.com/store/search?q=pname:"
										+ getApplicationContext()
												.getPackageName());
				startActivity(Intent.createChooser(sendIntent, "Share via"));

			}
		} else if (v.getId() == R.id.feedback) {

			if (AlertDialogManager.checkInternetConnection(MainActivity.this)) {

				// Titles and icons are parallel arrays: getView uses the same position for both,
				// and the dialog's item index picks the action in the switch below, so all three
				// orders must match.
				final String[] items = {
						getResources().getString(
								R.string.feedback_menu_rate),
						getResources().getString(
								R.string.feedback_menu_suggest),
						getResources().getString(
								R.string.feedback_menu_issue) };

				Drawable[] item_icons = {
						getResources().getDrawable(
								R.drawable.ic_stars_grey600_48dp),
						getResources().getDrawable(
								R.drawable.ic_send_grey600_48dp),
						getResources().getDrawable(
								R.drawable.ic_error_grey600_48dp) };

				// Rows use a custom layout showing an icon beside each title, which a plain
				// ArrayAdapter cannot do.
				ListAdapter adapter = new ArrayAdapter<String>(
						getApplicationContext(),
						R.layout.menu_dialog_general, items) {
					ViewHolder holder;

					class ViewHolder {
						ImageView icon;
						TextView title;
					}

					public View getView(final int position, View convertView,
							ViewGroup parent) {
						LayoutInflater mLayoutInflater = (LayoutInflater) getApplicationContext()
								.getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);

						// Inflates and caches views only for new rows; recycled rows reuse the
						// holder stored in their tag.
						if (convertView == null) {
							convertView = mLayoutInflater.inflate(
									R.layout.menu_dialog_general, null);

							holder = new ViewHolder();

							holder.icon = (ImageView) convertView
									.findViewById(R.id.icon);
							holder.title = (TextView) convertView
									.findViewById(R.id.title);

							convertView.setTag(holder);
						} else
							holder = (ViewHolder) convertView.getTag();

						holder.title.setText(items[position]);
						holder.icon.setImageDrawable(item_icons[position]);

						return convertView;
					}
				};

				AlertDialog.Builder menu_dialog = new AlertDialog.Builder(this);

				menu_dialog
						.setTitle(
								getResources().getString(
										R.string.feedback_menu_title))
						.setAdapter(adapter,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int item) {
										switch (item) {
										// Tries the market scheme first; if no app handles it,
										// ActivityNotFoundException falls back to the store's web
										// page for the same package.
										case 0: {
											Uri uri = Uri
													.parse("market://details?id="
															+ getApplicationContext()
																	.getPackageName());
											Intent goToMarket = new Intent(
													Intent.ACTION_VIEW, uri);
											try {
												startActivity(goToMarket);
											} catch (ActivityNotFoundException e) {
												startActivity(new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("http://play.google.com/store/apps/details?id="
																+ getApplicationContext()
																		.getPackageName())));
											}
											break;
										}
										case 1: {
											Intent suggestionIntent = new Intent(
													Intent.ACTION_SEND);
											// The message/rfc822 type limits the chooser to email
											// apps. The suggestion and issue choices build the
											// same email, with the same address and subject.
											suggestionIntent
													.setType("message/rfc822");
											suggestionIntent
													.putExtra(
															Intent.EXTRA_EMAIL,
															new String[] { getResources()
																	.getString(
																			R.string.feedback_email) });
											suggestionIntent
													.putExtra(
															Intent.EXTRA_SUBJECT,
															getResources()
																	.getString(
																			R.string.feedback_intent_subject));
											suggestionIntent.putExtra(
													Intent.EXTRA_TEXT, "");
											startActivity(Intent
													.createChooser(
															suggestionIntent,
															"Email via"));
											break;
										}
										case 2: {
											Intent issueIntent = new Intent(
													Intent.ACTION_SEND);
											issueIntent.setType("message/rfc822");
											issueIntent
													.putExtra(
															Intent.EXTRA_EMAIL,
															new String[] { getResources()
																	.getString(
																			R.string.feedback_email) });
											issueIntent
													.putExtra(
															Intent.EXTRA_SUBJECT,
															getResources()
																	.getString(
																			R.string.feedback_intent_subject));
											issueIntent.putExtra(
													Intent.EXTRA_TEXT, "");
											startActivity(Intent.createChooser(
													issueIntent, "Email via"));
											break;
										}
										}
										// Dismissed after any choice, including an index with no
										// case.
										dialog.dismiss();
									}
								});

				AlertDialog feedbackMenu = menu_dialog.create();

				// Tapping outside cancels the dialog without an action.
				feedbackMenu.setCanceledOnTouchOutside(true);

				feedbackMenu.show();

			}
		} else if (v.getId() == R.id.about) {

			if (AlertDialogManager.checkInternetConnection(MainActivity.this)) {

				// Six entries; their order must match item_icons and switch cases 0 to 5.
				final String[] items = { getResources().getString(
						R.string.about_menu_rate),
						getResources()
								.getString(R.string.about_menu_facebook),
						getResources().getString(R.string.about_menu_twitter),
						getResources().getString(R.string.about_menu_web),
						getResources().getString(R.string.about_menu_terms),
						getResources().getString(R.string.about_menu_privacy) };

				Drawable[] item_icons = {
						getResources().getDrawable(
								R.drawable.ic_stars_grey600_48dp),
						getResources().getDrawable(R.drawable.facebook),
						getResources().getDrawable(R.drawable.twitter),
						getResources().getDrawable(R.drawable.ic_launcher),
						getResources().getDrawable(
								R.drawable.ic_view_list_grey600_48dp),
						getResources().getDrawable(
								R.drawable.ic_info_grey600_48dp) };

				ListAdapter adapter = new ArrayAdapter<String>(
						getApplicationContext(),
						R.layout.menu_dialog_general, items) {
					ViewHolder holder;

					class ViewHolder {
						ImageView icon;
						TextView title;
					}

					public View getView(final int position, View convertView,
							ViewGroup parent) {
						LayoutInflater mLayoutInflater = (LayoutInflater) getApplicationContext()
								.getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);

						if (convertView == null) {
							convertView = mLayoutInflater.inflate(
									R.layout.menu_dialog_general, null);

							holder = new ViewHolder();

							holder.icon = (ImageView) convertView
									.findViewById(R.id.icon);
							holder.title = (TextView) convertView
									.findViewById(R.id.title);

							convertView.setTag(holder);
						} else
							holder = (ViewHolder) convertView.getTag();

						holder.title.setText(items[position]);
						holder.icon.setImageDrawable(item_icons[position]);

						return convertView;
					}
				};

				AlertDialog.Builder menu_dialog = new AlertDialog.Builder(this);

				menu_dialog
						.setTitle(
								getResources().getString(
										R.string.about_menu_title))
						.setAdapter(adapter,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int item) {
										switch (item) {
										case 0: {
											Uri uri = Uri
													.parse("market://details?id="
															+ getApplicationContext()
																	.getPackageName());
											Intent goToMarket = new Intent(
													Intent.ACTION_VIEW, uri);
											try {
												startActivity(goToMarket);
											} catch (ActivityNotFoundException e) {
												startActivity(new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("http://play.google.com/store/apps/details?id="
																+ getApplicationContext()
																		.getPackageName())));
											}
											break;
										}

										// getPackageInfo throws when the named package is not
										// installed, and any failure starting the app link also
										// lands in the catch, which opens the web URL from
										// resources instead.
										case 1:{
											try {
												   getPackageManager().getPackageInfo("com.facebook.katana", 0);
												startActivity(new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("fb://page/100000000000000")));
												} catch (Exception e) {
												startActivity(new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(getResources().getString(R.string.url_fb)
																)));
												}
											
											break;
										}
										// Cases 2 to 5 each open a URL held in a string resource
										// in whatever app handles VIEW for it.
										case 2: {
										
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(getResources().getString(R.string.url_twitter)
															)));
											break;
										}
										case 3: {
											
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(getResources().getString(R.string.url_swappy)
															)));
											break;
										}
										case 4: {
												
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(getResources().getString(R.string.url_terms)
															)));
											break;
										}
										case 5: {
												
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(getResources().getString(R.string.url_privacy)
															)));
											break;
										}
										}
										dialog.dismiss();
									}
								});

				AlertDialog feedbackMenu = menu_dialog.create();

				feedbackMenu.setCanceledOnTouchOutside(true);

				feedbackMenu.show();

				

			}
		}

	}


	/**
	 * Binds MatchesModel rows to the right menu's list. Its constructor also configures the
	 * activity-wide image options.
	 */
	private class MatchedDataAdapter extends ArrayAdapter<MatchesModel> {

		private Activity mActivity;
		private LayoutInflater mInflater;
		private SessionManager sessionManager;
		private AQuery aQuery;

		public MatchedDataAdapter(Activity context, List<MatchesModel> objects) {
			super(context, R.layout.menu_right_row, objects);
			mActivity = context;
			mInflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sessionManager = new SessionManager(context);
			aQuery = new AQuery(context);
			options = new ImageOptions();
			options.fileCache = true;
			options.memCache = true;
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public MatchesModel getItem(int position) {
			return super.getItem(position);
		}

		/**
		 * Caches a row's four views in its tag so recycled rows skip findViewById.
		 */
		class ViewHolder {

			ImageView itemImage;
			TextView itemName;
			TextView ownerName;
			TextView lastMessage;

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			AppLog.Log(TAG, "Match list Adapter Called ");

			ViewHolder holder;

			// Inflates only when the list has no recycled row to offer.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.menu_right_row, null);
				holder.itemImage = (ImageView) convertView
						.findViewById(R.id.item_image);
				holder.itemName = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.ownerName = (TextView) convertView
						.findViewById(R.id.owner_name);
				holder.lastMessage = (TextView) convertView
						.findViewById(R.id.last_message);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// assigning Id's to each element separately to identify the
			// clicked position of the list
			holder.itemName.setId(position);
			holder.itemImage.setId(position);
			holder.ownerName.setId(position);
			holder.lastMessage.setId(position);

			holder.itemName.setText(getItem(position).getItemName());
			// Owner name is shown with a fixed "Owner: " prefix.
			holder.ownerName.setText("Owner: "
					+ getItem(position).getOwnerName());

			final String itemPic = getItem(position).getItemPic();
			final ViewHolder finalHolder = holder;
			// Download on a worker thread, circle crop on the main thread. A null result, or a
			// row recycled for another picture meanwhile, leaves the row's current image.
			holder.itemImage.setTag(itemPic);
			// Every bind starts its own download thread, so scrolling back to a row downloads its
			// picture again.
			new Thread(new Runnable() {
				public void run() {

					final Bitmap bitmapImage = Utility.getBitmapFromURL(itemPic);
					AppLog.Log(
							TAG,
							"Item Image Url: "
									+ itemPic);
					runOnUiThread(new Runnable() {
						public void run() {

							Bitmap circleBitmap = mUtilities
									.createCircleImageView(
											bitmapImage,
											getResources()
													.getDimension(
															R.dimen.menu_right_circle_image_size));

							if (circleBitmap != null && itemPic.equals(finalHolder.itemImage.getTag())) {
								finalHolder.itemImage
										.setImageBitmap(circleBitmap);
							}

						}
					});

				}
			}).start();

			try {
				// Status "1" marks a live match: the last message stored in the session for that
				// owner, with normal colors. Any other status shows the deleted text in the
				// swapped color. Both branches set all colors because recycled rows keep the
				// previous row's colors.
				if (getItem(position).getStatus().equals("1")) {
					holder.lastMessage.setText(sessionManager.getLastMessage(getItem(position).getOwnerId()));
					holder.lastMessage.setTextColor(getResources().getColor(R.color.menu_right_text_sub));

					holder.itemName.setTextColor(getResources().getColor(R.color.menu_right_text));
					holder.ownerName.setTextColor(getResources().getColor(R.color.menu_right_text_sub));
				} else {
					holder.lastMessage.setText(getResources().getString(R.string.r_menu_list_deleted));
					holder.lastMessage.setTextColor(getResources().getColor(R.color.menu_right_text_swapped));

					holder.itemName.setTextColor(getResources().getColor(R.color.menu_right_text_swapped));
					holder.ownerName.setTextColor(getResources().getColor(R.color.menu_right_text_swapped));

				}
			} catch (Exception e) {
				AppLog.handleException("Main Activity getView  Exception ", e);

			}

			return convertView;
		}

	}

	/**
	 * Loads matches for one item: network, image download, database write and read run in
	 * doInBackground, and the list update runs in onPostExecute on the main thread, bracketed by a
	 * progress dialog.
	 */
	private class BackgroundTaskForGetLikedMatches extends
			AsyncTask<String, Void, Void> {

		private String selectedItemId;
		/**
		 * A database handler is created for each task instance.
		 */
		DatabaseHandler mDatabaseHandler = new DatabaseHandler(MainActivity.this);

		/**
		 * Cleared by any exception in doInBackground; onPostExecute then shows the timeout alert.
		 */
		private boolean isResponseSuccess = true;
		// The rows that replace the shown list in onPostExecute; null leaves it as it was.
		private ArrayList<MatchesModel> rows;

		@Override
		protected Void doInBackground(String... params) {
			try {
				// params[0] is the selected item id from getLikedMatches.
				selectedItemId = params[0];
				AppLog.Log(TAG, "BackgroundTaskForGetLikedMatches doInBackground ");

				// Match pictures are saved under the app directory in a subdirectory named by a
				// string resource.
				File appDirectory = mUtilities.createAppDirectory(getResources().getString(R.string.app_directory));
				File _picDir = new File(appDirectory, getResources().getString(R.string.matched_item_directory));
				AppLog.Log(TAG, "BackgroundTaskForGetLikedMatches   doInBackground appDirectory " + appDirectory);

				List<NameValuePair> nameValuePair = mUtilities.getItemLikedMatchesParameter(params);
				String likedMatchData = mUtilities.makeHttpRequest(Constant.getItemLikedMatches_url, "POST", nameValuePair);
				AppLog.Log(TAG, "BackgroundTaskForGetLikedMatches doInBackground   likedMatchData: " + likedMatchData);

				Gson gson = new Gson();
				// A null response makes Gson return null, and reading its flag then throws, which
				// is caught below as a failure.
				LikedMatchesData matchData = gson.fromJson(likedMatchData, LikedMatchesData.class);
				// Flag 0 means fresh server data, flag 1 means show what the database already
				// holds; any other flag leaves rows null, so the shown list stays as it was.
				if (matchData.getErrFlag() == 0) {

					// A new list, so results from a previous item do not remain.
					ArrayList<MatchesModel> likedMatchesList = matchData.getLikes();
					AppLog.Log(TAG, "BackgroundTaskForGetLikedMatches   likedMatchesList size: " + likedMatchesList.size());

					for (int i = 0; i < likedMatchesList.size(); i++) {
						String itemId = likedMatchesList.get(i).getItemId();

						// Each picture is saved as "<itemId>.jpg", so repeated matches for the
						// same item overwrite one file. Spaces in the URL are encoded, for example
						// "a b.jpg" becomes "a%20b.jpg".
						File itemImageFile = mUtilities.createFileInSideDirectory(_picDir, itemId + ".jpg");
						Utility.addBitmapToSdCardFromURL(likedMatchesList.get(i).getItemPic().replaceAll(" ", "%20"), itemImageFile);
						likedMatchesList.get(i).setItemPicFilePath(itemImageFile.getAbsolutePath());
					}

					// The insert result is only logged; the list shown afterward comes from the
					// read below.
					boolean isDataInserted = mDatabaseHandler.insertMatchList(likedMatchesList, selectedItemId);

					AppLog.Log("", "BackgroundTaskForGetLikedMatches flagSuccess....."+ isDataInserted);
					// Database rows are preferred when there are any; otherwise the freshly parsed
					// list with its local file paths is shown.
					ArrayList<MatchesModel> arrayListItem = mDatabaseHandler.getMatchList(selectedItemId);
					rows = likedMatchesList;
					if (arrayListItem != null && arrayListItem.size() > 0) {
						rows = arrayListItem;
					}
				
				} else if (matchData.getErrFlag() == 1) {
					// With no cached rows, rows stays null and the old list remains.
					ArrayList<MatchesModel> arrayListItem = mDatabaseHandler.getMatchList(selectedItemId);
					if (arrayListItem != null && arrayListItem.size() > 0) {
						rows = arrayListItem;
					}
				}

			} catch (Exception e) {
				AppLog.handleException(
						"BackgroundTaskForGetLikedMatches doInBackground Exception ",
						e);
				isResponseSuccess = false;
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress dialog is closed first so the timeout alert is not hidden behind it.
			super.onPostExecute(result);
			AppLog.Log(TAG, "BackgroundTaskForGetLikedMatches onPostExecute  ");
			try {
				AlertDialogManager.closeProcess();
			} catch (Exception e) {
				AppLog.Log(TAG, "BackgroundTaskForGetLikedMatches   onPostExecute  Exception "
						+ e);
			}

			if (!isResponseSuccess) {
				AlertDialogManager.generalAlert(MainActivity.this, null,
						getResources().getString(R.string.error_timeout), false);
			}

			// Copies into the shared arrayList in place; notify runs even when nothing changed,
			// which redraws the rows.
			if (rows != null) {
				arrayList.clear();
				arrayList.addAll(rows);
			}
			adapter.notifyDataSetChanged();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppLog.Log(TAG, "BackgroundTaskForGetLikedMatches onPreExecute  ");
			try {
				AlertDialogManager.showProcess(MainActivity.this, getResources()
						.getString(R.string.alert_wait));
			} catch (Exception e) {
				AppLog.handleException(
						"BackgroundTaskForGetLikedMatches   onPreExecute  Exception ",
						e);
			}

		}

	}

	/**
	 * Sends the stored coordinates with the facebookId to the server. Doubles become strings by
	 * concatenation, so 51.5 becomes "51.5".
	 */
	private class updateLocation extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			AppLog.Log(TAG, "Running updateLocation doInBackground");

			// Checked here as well because the task reads the fields when it runs, which may be
			// before any fix has arrived.
			if (mLatitude != 0.0 && mLongitude != 0.0) {
				String[] params = new String[] {
						preferences.getString("facebookId", ""),
						"" + mLatitude, "" + mLongitude };

				try {
					List<NameValuePair> updateLocationNameValuePairList = mUtilities
							.getUpdateLocationParameter(params);
					String response = mUtilities.makeHttpRequest(
							Constant.updateLocation_url, "POST",
							updateLocationNameValuePairList);

					AppLog.Log(TAG, "updateLocation response: " + response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				AppLog.Log(TAG,
						"Location could not be updated on the server as it was (0,0)");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			AppLog.Log(TAG, "Running updateLocation onPostExecute");
			// Closes the progress dialog opened by fetchLocation.onPreExecute.
			AlertDialogManager.closeProcess();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppLog.Log(TAG, "Running updateLocation onPreExecute");
		}
	}

	/**
	 * The work is in onPreExecute on the main thread: show progress and start LocationFinder.
	 * onPostExecute then queues updateLocation, which reads whatever coordinates are stored when
	 * it runs. New ones arrive only through mLocationResult, which sends them in turn.
	 */
	private class fetchLocation extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			AppLog.Log(TAG, "Running fetchLocation onPostExecute");
			// Fires as soon as the empty background step ends, usually before LocationFinder has
			// reported; a later fix is sent by mLocationResult.
			new updateLocation().execute();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This dialog stays up until updateLocation.onPostExecute closes it.
			AlertDialogManager.showProcess(MainActivity.this,getResources().getString(R.string.alert_location));
			AppLog.Log(TAG, "Running fetchLocation onPreExecute");
			// A new LocationFinder is made for each fetch, and its result goes to mLocationResult.
			LocationFinder newLocationFinder = new LocationFinder();
			newLocationFinder.getLocation(MainActivity.this, mLocationResult);
		}
	}
}
