/*
 * Lets the user create or edit a trade item: its name, its description, a price range picked on a
 * 15-tick bar, and up to Constant.ITEM_IMAGES_LIMIT pictures in fixed slots. Item fields and
 * picture URLs are kept in default SharedPreferences under keys ending in the item id, and the
 * slots are read back from there after each server reply. Each network call runs on a new
 * background thread, shows a progress dialog, and posts its UI updates with runOnUiThread. A new
 * item first gets an id from the server; until its first picture uploads, saving is refused and
 * uploads go to slot 0. Pictures come from a camera or gallery intent and are uploaded as base64
 * from onActivityResult.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.edmodo.rangebar.RangeBar;
import com.lanvanix.swappyapp.swappy.model.ImageModel;
import com.lanvanix.swappyapp.swappy.utility.AlertDialogManager;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.JsonParser;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;
import com.lanvanix.swappyapp.swappy.utility.Utilities;
import com.lanvanix.swappyapp.swappy.utility.Utility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Handles clicks on the picture slots only; initData registers this listener on each itemImage
 * view and gives the buttons their own listeners.
 */
public class EditItemActivity extends Activity implements View.OnClickListener {

	/**
	 * Slot views indexed from 0; onImageClick never opens the set-main or delete menu for slot 0,
	 * which can only be replaced.
	 */
	private ImageView[] itemImage = new ImageView[Constant.ITEM_IMAGES_LIMIT];
	/**
	 * Placeholder shown over a slot while it has no picture; showImage, uploadImage and
	 * deleteImage switch it.
	 */
	private ImageView[] itemImageHolder = new ImageView[Constant.ITEM_IMAGES_LIMIT];
	/**
	 * Per-slot URLs as last read by getImageDataFromPref; an empty string marks an empty slot.
	 */
	private String[] itemImageUrl = new String[Constant.ITEM_IMAGES_LIMIT];
	private ImageOptions options;
	private AQuery aQuery;
	private TextView priceValue;
	private EditText itemName, itemDescription;
	private ProgressBar[] imageProgress = new ProgressBar[Constant.ITEM_IMAGES_LIMIT];
	/**
	 * Result of saveItem's checks; it stays true only if every check passes.
	 */
	private Boolean error_flag;
	private AlertDialog galleryItemEditMenu, galleryItemReplaceMenu;
	/**
	 * Last errFlag returned by the server; 0 is treated as success by every request in this class.
	 */
	int errorFlag = 1;
	/**
	 * newItem comes from the "new_item" extra and is cleared once the server hands out an id.
	 * noImagesUploaded is true from then until the first successful upload, which blocks saving
	 * and forces uploads to slot 0.
	 */
	private boolean newItem = false, noImagesUploaded = false;

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Server id of the item, part of every preference key; for example, slot 2 of item 42 is
	 * stored under "itemImage_42_2".
	 */
	private int selectedItemId;
	private static final String TAG = "Edit Item Activity";
	/**
	 * Index of the slot last tapped; the menus, delete, upload and set-main actions all act on it.
	 */
	private int selectedImage;
	/**
	 * Absolute path of the file that getTempUri creates for the camera to write into.
	 */
	private String imagePath;
	private static final int CAMERA_REQUEST_CODE = 100;
	private static final int RESULT_LOAD_IMAGE = 101;

	/**
	 * Prices kept as decimal strings such as "10" and "100"; priceToTick parses them, so they must
	 * hold one of the tick prices.
	 */
	private String minPrice, maxPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_item);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extra reads as false, so the screen edits the stored item.
			newItem = extras.getBoolean("new_item");
		}

		initData();
	}

	private void initData() {

		// The screen view is sent only when Constant.enableGA is set; onStart and onStop check the
		// separate enableGA2 flag.
		if (Constant.enableGA) {
			// Get tracker.
			Tracker t = ((SwappyAnalytics) getApplication())
					.getTracker(SwappyAnalytics.TrackerName.APP_TRACKER);
			// Set screen name.
			t.setScreenName(TAG);
			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		}

		aQuery = new AQuery(this);
		// Options used by showImage: pictures are cached in memory and on disk and fade in on
		// arrival.
		options = new ImageOptions();
		options.fileCache = true;
		options.memCache = true;
		options.animation = AQuery.FADE_IN;

		itemImage[0] = (ImageView) findViewById(R.id.image1);
		itemImageHolder[0] = (ImageView) findViewById(R.id.image_holder1);
		itemImage[1] = (ImageView) findViewById(R.id.image2);
		itemImageHolder[1] = (ImageView) findViewById(R.id.image_holder2);
		itemImage[2] = (ImageView) findViewById(R.id.image3);
		itemImageHolder[2] = (ImageView) findViewById(R.id.image_holder3);
		itemImage[3] = (ImageView) findViewById(R.id.image4);
		itemImageHolder[3] = (ImageView) findViewById(R.id.image_holder4);
		itemImage[4] = (ImageView) findViewById(R.id.image5);
		itemImageHolder[4] = (ImageView) findViewById(R.id.image_holder5);
		itemImage[5] = (ImageView) findViewById(R.id.image6);
		itemImageHolder[5] = (ImageView) findViewById(R.id.image_holder6);

		// Both menus are built once here and reused by onImageClick and by the edit menu's replace
		// entry.
		generateDialogMenuForGalleryItem();
		generateDialogMenuForGalleryReplace();

		// The loop is bounded by Constant.ITEM_IMAGES_LIMIT but only six slot views are looked up
		// above, so the limit and the views must agree.
		for (int i = 0; i < Constant.ITEM_IMAGES_LIMIT; i++) {
			itemImage[i].setOnClickListener(this);
		}
		imageProgress[0] = (ProgressBar) findViewById(R.id.progress1);
		imageProgress[1] = (ProgressBar) findViewById(R.id.progress2);
		imageProgress[2] = (ProgressBar) findViewById(R.id.progress3);
		imageProgress[3] = (ProgressBar) findViewById(R.id.progress4);
		imageProgress[4] = (ProgressBar) findViewById(R.id.progress5);
		imageProgress[5] = (ProgressBar) findViewById(R.id.progress6);

		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		itemName = (EditText) findViewById(R.id.item_name);
		itemDescription = (EditText) findViewById(R.id.item_description);
		RangeBar priceRangeBar = (RangeBar) findViewById(R.id.price_rangeBar);
		priceValue = (TextView) findViewById(R.id.price_range_value);

		Typeface HelveticaInseratLTStd_Roman = Typeface.createFromAsset(
				getAssets(), "fonts/HelveticaInseratLTStd-Roman.otf");
		priceValue.setTypeface(HelveticaInseratLTStd_Roman);

		// While a finger is on the description, the parent is told not to intercept touches, so
		// the text box can scroll its own text. ACTION_UP lets the parent intercept again, and
		// returning false keeps the EditText's own touch handling.
		itemDescription.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (v.getId() == R.id.item_description) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});

		// 15 ticks give indices 0 to 14, matching the cases in tickToPrice and priceToTick.
		priceRangeBar.setTickCount(15);
		priceRangeBar.setTickHeight(12);
		priceRangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
			@Override
			public void onIndexChangeListener(RangeBar rangeBar,
					int leftThumbIndex, int rightThumbIndex) {
				// For example, thumbs on ticks 2 and 9 give minPrice "20" and maxPrice "200".
				minPrice = "" + tickToPrice(leftThumbIndex);
				maxPrice = "" + tickToPrice(rightThumbIndex);
				setRangeBarTextValue();
			}
		});

		ImageButton btnBack = (ImageButton) findViewById(R.id.back_button);
		ImageButton btnSaveItem = (ImageButton) findViewById(R.id.save_item_button);

		// This editor is kept and reused for every later write to these preferences.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();

		Typeface boldFont = Typeface.createFromAsset(getAssets(),
				getResources().getString(R.string.bold_font));
		titleTextView.setTypeface(boldFont);

		// New items start at 10 to 100, which are ticks 1 and 7. No images exist yet, so all
		// spinners are hidden.
		if (newItem) {
			titleTextView.setText(getResources().getString(
					R.string.item_add_title));
			imageProgress[0].setVisibility(View.GONE);
			imageProgress[1].setVisibility(View.GONE);
			imageProgress[2].setVisibility(View.GONE);
			imageProgress[3].setVisibility(View.GONE);
			imageProgress[4].setVisibility(View.GONE);
			imageProgress[5].setVisibility(View.GONE);
			minPrice = "10";
			maxPrice = "100";
			createNewItemId();
		} else {
			// An existing item's id comes from preferences, defaulting to 0, and its text and
			// prices come from the keys that saveItem writes.
			selectedItemId = preferences.getInt("selectedItemId", 0);
			itemName.setText(preferences.getString("itemName_"
					+ selectedItemId, ""));
			itemDescription.setText(preferences.getString("itemDescription_"
					+ selectedItemId, ""));
			minPrice = preferences.getString("itemLowPrice_"
					+ selectedItemId, "");
			maxPrice = preferences.getString("itemHighPrice_"
					+ selectedItemId, "");
		}

		// The pictures are fetched once selectedItemId holds the item being edited.
		if (AlertDialogManager.checkInternetConnection(this))
			getItemImages();

		// For example, stored prices "50" and "300" put the thumbs on ticks 5 and 10.
		priceRangeBar.setThumbIndices(priceToTick(minPrice),
				priceToTick(maxPrice));
		setRangeBarTextValue();

		// set click listener
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnSaveItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// saveItem starts on a worker thread but posts its checks straight back to the UI
				// thread.
				if (AlertDialogManager.checkInternetConnection(EditItemActivity.this)) {
					new Thread(new Runnable() {
						public void run() {
							saveItem();
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Maps a bar tick to its price, with steps that widen toward the top; tick 8 gives 150 and
	 * tick 13 gives 1000. Tick 0 and any index outside 1 to 14 give 0.
	 */
	private int tickToPrice(int tickIndex) {
		int price = 0;
		switch (tickIndex) {
		case 1:
			price = 10;
			break;
		case 2:
			price = 20;
			break;
		case 3:
			price = 30;
			break;
		case 4:
			price = 40;
			break;
		case 5:
			price = 50;
			break;
		case 6:
			price = 70;
			break;
		case 7:
			price = 100;
			break;
		case 8:
			price = 150;
			break;
		case 9:
			price = 200;
			break;
		case 10:
			price = 300;
			break;
		case 11:
			price = 400;
			break;
		case 12:
			price = 500;
			break;
		case 13:
			price = 1000;
			break;
		case 14:
			price = 2000;
			break;
		}
		return price;
	}

	/**
	 * Inverse of tickToPrice: the string is parsed, then a listed price gives its tick, so "150"
	 * gives 8. Any unlisted price gives tick 0, and a non-numeric string makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	private int priceToTick(String priceString) {
		int price = Integer.parseInt(priceString);
		int tickIndex = 0;
		switch (price) {
		case 10:
			tickIndex = 1;
			break;
		case 20:
			tickIndex = 2;
			break;
		case 30:
			tickIndex = 3;
			break;
		case 40:
			tickIndex = 4;
			break;
		case 50:
			tickIndex = 5;
			break;
		case 70:
			tickIndex = 6;
			break;
		case 100:
			tickIndex = 7;
			break;
		case 150:
			tickIndex = 8;
			break;
		case 200:
			tickIndex = 9;
			break;
		case 300:
			tickIndex = 10;
			break;
		case 400:
			tickIndex = 11;
			break;
		case 500:
			tickIndex = 12;
			break;
		case 1000:
			tickIndex = 13;
			break;
		case 2000:
			tickIndex = 14;
			break;
		}
		return tickIndex;
	}

	/**
	 * The label is the currency unit from SessionManager followed by "min-max", for example
	 * "20-200". A maxPrice above Constant.MAX_PRICE is shown as "1000+" instead of its number.
	 */
	private void setRangeBarTextValue() {
		SessionManager mSessionManager = new SessionManager(this);
		if (Integer.parseInt(maxPrice) > Constant.MAX_PRICE) {
			priceValue.setText(mSessionManager.getCurrencyUnit() + minPrice
					+ "-1000+");
		} else {
			priceValue.setText(mSessionManager.getCurrencyUnit() + minPrice
				+ "-" + maxPrice);
		}
	}

	@Override
	public void onClick(View v) {
		// The slot URLs are reloaded first, so onImageClick decides from the stored state, which
		// uploads and deletes may have changed.
		getImageDataFromPref();
		// Only slot views use this listener; any other id would leave selectedImage at its earlier
		// value.
		switch (v.getId()) {
		case R.id.image1:
			selectedImage = 0;
			break;
		case R.id.image2:
			selectedImage = 1;
			break;
		case R.id.image3:
			selectedImage = 2;
			break;
		case R.id.image4:
			selectedImage = 3;
			break;
		case R.id.image5:
			selectedImage = 4;
			break;
		case R.id.image6:
			selectedImage = 5;
			break;
		}
		onImageClick();
	}

	/**
	 * Copies each slot's URL from preferences into itemImageUrl; a missing key reads as "".
	 */
	private void getImageDataFromPref() {
		for (int i = 0; i < Constant.ITEM_IMAGES_LIMIT; i++) {
			itemImageUrl[i] = preferences.getString(
					"itemImage_" + selectedItemId + "_" + i, "");
		}
	}

	/**
	 * Each slot with a URL is loaded through AQuery with its own progress bar, and its placeholder
	 * is hidden. An empty slot shows its placeholder and hides its bar. This reads only
	 * itemImageUrl, so getImageDataFromPref must run first.
	 */
	private void showImage() {
		for (int i = 0; i < Constant.ITEM_IMAGES_LIMIT; i++) {
			// matches("") is true only for the empty string.
			if (!itemImageUrl[i].matches("")) {
				aQuery.id(itemImage[i]).image(itemImageUrl[i], options)
						.progress(imageProgress[i].getId());
				itemImageHolder[i].setVisibility(View.GONE);
			} else {
				itemImageHolder[i].setVisibility(View.VISIBLE);
				imageProgress[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores each returned picture under its own slot index. An empty list changes nothing, so
	 * slots that the server leaves out keep their stored URLs.
	 */
	protected void SetImageListIntoPref(ArrayList<ImageModel> imageList) {
		if (imageList.size() > 0) {
			for (int i = 0; i < imageList.size(); i++) {
				final ImageModel imageModel = imageList.get(i);
				setImageTagAndUrlToPref(imageModel.getIndexId(), imageModel.getImageId(),
						imageModel.getImageUrl());
			}
		}
	}

	/**
	 * The write is posted to the UI thread, so when called from a worker the preference and tag
	 * are set later. Runnables posted afterwards from the same thread run after it, which
	 * getItemImages, setItemImage and uploadImage rely on when they redraw the slots.
	 */
	protected void setImageTagAndUrlToPref(final int indexId, final int imageId, final String url ){
		runOnUiThread(new Runnable() {
			public void run() {
				editor.putString("itemImage_" + selectedItemId + "_"+ indexId, url);
				editor.commit();
				// The tag holds the server image id as a string; deleteImage and setItemImage send
				// it back.
				itemImage[indexId].setTag("" + imageId);
			}
		});
	}

	/**
	 * Asks the server for a new item id for the user's facebookId while a wait dialog shows. On
	 * errFlag 0 it adopts the id, leaves new-item mode, marks the item as having no pictures, and
	 * shows the item_add_spam notice. A non-zero errFlag shows the server's message and closes the
	 * screen.
	 */
	private void createNewItemId() {
		AlertDialogManager.showProcess(EditItemActivity.this, getResources().getString(R.string.alert_wait));

			new Thread(new Runnable() {
				public void run() {
					Utilities mUtilities = new Utilities();
					try {
						String[] paraNewItem = { preferences.getString("facebookId", "") };
						List<NameValuePair> params = mUtilities.getCreateNewItemParameter(paraNewItem);

						String json = mUtilities.makeHttpRequest(
								Constant.createNewItemId_url, "POST", params);

						AppLog.Log(TAG ,"New item JSON Response:"+ json);
						JSONObject jObject = new JSONObject(json);

						errorFlag  = jObject.getInt("errFlag");
						final String errorMsg  = jObject.getString("errMsg");
						if ( errorFlag == 0 ){
							// selectedItemId is set on this worker thread, and later requests read
							// it from their own threads.
							selectedItemId = jObject.getInt("new_item_id");
							newItem = false;
							noImagesUploaded = true;
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialogManager.closeProcess();
									AlertDialogManager.generalAlert(EditItemActivity.this, null, errorMsg, true);
									finish();
								}
							});
							return;
						}

						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialogManager.closeProcess();
								AlertDialogManager.generalAlert(EditItemActivity.this, null, getResources()
												.getString(
														R.string.item_add_spam),
										false);
							}
						});
					} catch (Exception e) {
						// Without a new item id nothing can be saved, so the screen closes once
						// the user has read the error.
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialogManager.closeProcess();
								AlertDialogManager.generalAlert(EditItemActivity.this, null, getResources().getString(R.string.error_server), true);
							}
						});
					}
				}
			}).start();
	}

	/**
	 * Fetches the picture list for selectedItemId and writes it to preferences through
	 * SetImageListIntoPref, then reloads and redraws the slots on the UI thread. On any failure
	 * only the dialog closes, and the slots stay as they were.
	 */
	private void getItemImages() {
		AlertDialogManager.showProcess(EditItemActivity.this, getResources().getString(R.string.alert_images_loading));
		new Thread(new Runnable() {
			public void run() {
				Utilities mUtilities = new Utilities();
				try {
					String[] paramGetItem = { "" + selectedItemId };
					List<NameValuePair> params = mUtilities.getItemParameter(paramGetItem);
					String json = mUtilities.makeHttpRequest(Constant.getItemPics_url, "POST", params);

					AppLog.Log(TAG, "Image json:" + json);
					ArrayList<ImageModel> imageList = JsonParser.parseItemImageData(json);

					AppLog.Log(TAG, "Return Image Size:"+ imageList.size());
					SetImageListIntoPref(imageList);

					// Posted after the preference writes that SetImageListIntoPref queued, so
					// getImageDataFromPref sees the new URLs.
					runOnUiThread(new Runnable() {
						public void run() {
							getImageDataFromPref();
							showImage();
							AlertDialogManager.closeProcess();
						}
					});
				} catch (Exception e) {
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

	/**
	 * Plays the error_shake animation on a field that failed a check; if the animation loads as
	 * null, nothing plays.
	 */
	private void shakeError(EditText errorBox) {
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.error_shake);
		if (shake != null) {
			errorBox.startAnimation(shake);
		}
	}

	/**
	 * Checks the form on the UI thread. If every check passes, a worker thread sends the id,
	 * facebookId, trimmed name, trimmed description and price range to the server. On success the
	 * same values go to preferences and MainActivity is brought up with the activities above it
	 * cleared; on a server error its message shows and the form stays open.
	 */
	private void saveItem() {
		runOnUiThread(new Runnable() {
			public void run() {
				hideKeyboard();
				error_flag = true;

				// A new item with no uploaded picture cannot be saved; the alert shows, but the
				// field checks still run.
				if (noImagesUploaded) {
					error_flag = false;
					AlertDialogManager.generalAlert(EditItemActivity.this, null, getResources().getString(R.string.item_add_image_error), false);
				}
				// The description must be at least 15 characters after trimming; an empty
				// description also fails the length test.
				if (itemDescription.getText().toString().trim().equals("") || itemDescription.getText().toString().trim().length() < 15) {
					itemDescription.requestFocus();
					error_flag = false;
					itemDescription.setError(getResources().getString( R.string.item_add_desc_error));
					shakeError(itemDescription);
				} else {
					itemDescription.setError(null);
				}
				// The name is checked last, so when both fields fail, its requestFocus call is the
				// one that holds.
				if (itemName.getText().toString().trim().equals("") ) {
					itemName.requestFocus();
					error_flag = false;
					itemName.setError(getResources().getString(R.string.item_add_name_error));
					shakeError(itemName);
				} else {
					itemName.setError(null);
				}
				if (error_flag) {
					AlertDialogManager.showProcess(EditItemActivity.this, getResources().getString(R.string.alert_item_updating));
					new Thread(new Runnable() {
						public void run() {
							Utilities mUtilities = new Utilities();
							try {
								String[] paraSaveItem = { ""+ selectedItemId,
										preferences.getString("facebookId", ""),
										itemName.getText().toString().trim(),
										itemDescription.getText().toString().trim(),
										minPrice,
										maxPrice };
								List<NameValuePair> params = mUtilities.getUpdateItemParameter(paraSaveItem);

								AppLog.Log(TAG ,"Save item PARAMS: "+params.toString());
								String json = mUtilities.makeHttpRequest(Constant.updateItem_url, "POST", params);

								AppLog.Log(TAG ,"Save item JSON Response:"+ json);
								JSONObject jObject = new JSONObject(json);

								errorFlag  = jObject.getInt("errFlag");
								final String errorMsg  = jObject.getString("errMsg");
								if ( errorFlag == 0 ){
									// The id is stored as selectedItemId too, so the item opens in
									// edit mode next time.
									editor.putInt("selectedItemId", selectedItemId);
									editor.putString("itemName_" + selectedItemId, itemName.getText().toString().trim());
									editor.putString("itemDescription_" + selectedItemId, itemDescription.getText().toString().trim());
									editor.putString("itemLowPrice_" + selectedItemId, minPrice);
									editor.putString("itemHighPrice_" + selectedItemId, maxPrice);
									editor.commit();
									runOnUiThread(new Runnable() {
										public void run() {
											AlertDialogManager.closeProcess();
											Toast.makeText(EditItemActivity.this, errorMsg, Toast.LENGTH_LONG).show();
											Intent intent = new Intent(EditItemActivity.this, MainActivity.class);
											// FLAG_ACTIVITY_CLEAR_TOP removes the activities above
											// an existing MainActivity instead of stacking a new
											// one on this screen.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											finish();
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											AlertDialogManager.closeProcess();
											AlertDialogManager.generalAlert(EditItemActivity.this, null, errorMsg, false);
										}
									});
								}
							} catch (Exception e) {
								// On failure only the dialog closes, and the form keeps what the
								// user typed.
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
			}
		});
	}

	/**
	 * Asks the server to make the selected slot's picture the main one, sending the item id, the
	 * slot index and the tag's image id, or null for slot 0. The reply is parsed as a picture list
	 * and stored per slot, and the slots are redrawn after the image cache is emptied. Nothing
	 * happens without a connection.
	 */
	private void setItemImage() {

		if (AlertDialogManager.checkInternetConnection(this)) {
			final String imageId;
			if (selectedImage == 0) {
				imageId = null;
			} else {
				imageId = (String) itemImage[selectedImage].getTag();
			}
			AlertDialogManager.showProcess(this, getResources().getString(R.string.alert_image_changing));
			AppLog.Log(TAG, "Item Id::" + selectedItemId + ", index Id::"+ selectedImage + ", image Id::" + imageId);
			new Thread(new Runnable() {
				public void run() {
					Utilities mUtilities = new Utilities();
					try {
						String[] paraSaveItem = { "" + selectedItemId,"" + selectedImage, imageId };
						List<NameValuePair> params = mUtilities.getChangeItemPicParameter(paraSaveItem);
						String json = mUtilities.makeHttpRequest(Constant.changeItemPic_url, "POST", params);

						AppLog.Log(TAG, "Response after changing main item pic:" + json);

						ArrayList<ImageModel> listItem = JsonParser.parseItemImageData(json);
						SetImageListIntoPref(listItem);

						runOnUiThread(new Runnable() {
							public void run() {
								// cleanCacheAsync with sizes 0 and 0 empties AQuery's cache, so
								// showImage loads each slot from its URL and not from a cached
								// copy.
								AQUtility.cleanCacheAsync(EditItemActivity.this, 0, 0);
								getImageDataFromPref();
								showImage();
								AlertDialogManager.closeProcess();
							}
						});
					} catch (Exception e) {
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

	}

	/**
	 * Asks for confirmation in a dialog that back cannot dismiss; only Yes acts.
	 */
	private void deleteImage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(EditItemActivity.this);
		builder.setTitle(getResources().getString(R.string.confirm_image_delete_title));
		builder.setMessage(getResources().getString(R.string.confirm_image_delete));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								if (AlertDialogManager.checkInternetConnection(EditItemActivity.this)) {
									// The tag holds the server image id set by
									// setImageTagAndUrlToPref. Without one, as when the screen
									// opened offline, the pictures are fetched and the user is
									// asked to try again.
									String Tag = (String) itemImage[selectedImage].getTag();
									if (Tag == null) {
										getItemImages();
										AlertDialogManager.generalAlert(EditItemActivity.this, null, getResources().getString(R.string.error_random), false);
										return;
									}
									deleteImageFromServer(Integer.parseInt(Tag));
									// The slot is cleared locally as soon as the request starts,
									// without waiting for the reply.
									AQUtility.cleanCacheAsync(EditItemActivity.this, 0, 0);
									// Putting null removes the key, so the slot then reads back as
									// "" and counts as empty.
									editor.putString("itemImage_" + selectedItemId + "_"+ selectedImage, null);
									editor.commit();
									itemImage[selectedImage].setImageDrawable(null);
									itemImageHolder[selectedImage].setVisibility(View.VISIBLE);
								}
							}
						});
		builder.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sends the item id and image id to the delete endpoint under a progress dialog, and shows the
	 * server's errMsg as a toast whatever errFlag is.
	 */
	private void deleteImageFromServer(final int image_id) {
		AlertDialogManager.showProcess(this, getResources().getString(R.string.alert_image_deleting));
		new Thread(new Runnable() {
			public void run() {
				Utilities mUtilities = new Utilities();
				try {

					String[] paraDelete = { "" + selectedItemId, ""+ image_id };
					List<NameValuePair> params = mUtilities
							.getDeleteItemPicParameter(paraDelete);
					String json = mUtilities.makeHttpRequest(
							Constant.deleteItemPic_url, "POST", params);

					JSONObject jObject = new JSONObject(json);
					errorFlag = jObject.getInt("errFlag");

					AppLog.Log(TAG, "Delete json:" + json);
					final String errorMsg = jObject.getString("errMsg");
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialogManager.closeProcess();
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(EditItemActivity.this,	errorMsg, Toast.LENGTH_LONG).show();
								}
							});
						}
					});

				} catch (Exception e) {
					// The slot was cleared before the request; the pictures are fetched again so
					// it shows what the server still holds.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialogManager.closeProcess();
							getItemImages();
							AlertDialogManager.generalAlert(EditItemActivity.this, null, getResources().getString(R.string.error_server), false);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Uploads a base64 picture for slot id. On errFlag 0 it stores the returned ent_image_id and
	 * picURL for that slot and shows the local bitmap. While noImagesUploaded is set the slot is
	 * forced to 0, so a first picture tapped into slot 3 is sent and shown as slot 0.
	 */
	private void uploadImage(final int id, final String base64, final Bitmap bitmap) {
		AlertDialogManager.showProcess(EditItemActivity.this,	getResources().getString(R.string.alert_image_uploading));
		AppLog.Log(TAG, "Index ID:: " + id + " AND base64:: "+ base64);
		new Thread(new Runnable() {
			public void run() {
				final int indexId; 
				Utilities mUtilities = new Utilities();
				if ( noImagesUploaded ){
					indexId = 0;
				} else {
					indexId = id;
				}
				try {
					String[] paraUpload = { ""+ selectedItemId, ""+ indexId,
							base64 };
					List<NameValuePair> params = mUtilities
							.getUploadItemPicParameter(paraUpload);
					String json = mUtilities.makeHttpRequest(
							Constant.uploadItemPic_url, "POST", params);

					AppLog.Log(TAG, "Upload image response:" + json);

					JSONObject jObject = new JSONObject(json);
					errorFlag = jObject.getInt("errFlag");

					final String errorMsg  = jObject.getString("errMsg");
					if (errorFlag == 0) {
						// Cleared here so that later uploads keep the slot the user tapped and
						// saveItem accepts the item.
						noImagesUploaded = false;
						setImageTagAndUrlToPref(indexId, jObject.getInt("ent_image_id"),
									jObject.getString("picURL"));
						runOnUiThread(new Runnable() {
							public void run() {
								AQUtility.cleanCacheAsync(EditItemActivity.this,	0, 0);
								// The bitmap already in memory is shown directly instead of
								// downloading picURL.
								aQuery.id(itemImage[indexId]).image(bitmap);
								itemImageHolder[indexId].setVisibility(View.GONE);
								Toast.makeText(EditItemActivity.this, errorMsg, Toast.LENGTH_LONG).show();
								AlertDialogManager.closeProcess();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialogManager.generalAlert(EditItemActivity.this, null, errorMsg, false);
								AlertDialogManager.closeProcess();
							}
						});
					}
					AppLog.Log(TAG, "Answer json:" + json);
				} catch (Exception e) {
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

	/**
	 * An empty slot, or slot 0, opens the camera/gallery menu directly; any other filled slot
	 * opens the menu to set it as main, replace it or delete it.
	 */
	private void onImageClick() {
		AppLog.Log(TAG, "Image Selected URL: " + itemImageUrl[selectedImage]);
		if (itemImageUrl[selectedImage].equals("")) {
			galleryItemReplaceMenu.show();
		} else if (selectedImage == 0) {
			galleryItemReplaceMenu.show();
		} else {
			galleryItemEditMenu.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		Bitmap bitmap = null;
		String base64String;
		// The camera writes to the file prepared by getTempUri, so the image is read from imagePath,
		// not from the returned intent.
		if (CAMERA_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
			// imagePath is set only by getTempUri; while it is null no picture is read.
			if ( imagePath == null) return;
			bitmap = Utility.resizeImage(imagePath);
		} else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != imageReturnedIntent) {
			Uri contentURI = imageReturnedIntent.getData();
			try {
				// The picked picture is read through the content resolver; an IOException leaves
				// bitmap null.
				InputStream is = getContentResolver().openInputStream(contentURI);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();

			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Gallery pictures are decoded at full size and then shrunk by
			// Utility.resizeImageWithoutURI.
			if (bitmap != null)
				bitmap = Utility.resizeImageWithoutURI(bitmap);

		}
		// A RESULT_OK that produced no bitmap, such as an unmatched request code or a gallery
		// result without an intent, shows the error alert; a cancelled pick does nothing.
		if ((resultCode == RESULT_OK)) {
			if (bitmap != null) {
				base64String = Utility.getBase64String(bitmap);

				// Without a connection the picture is dropped and no upload starts.
				if (AlertDialogManager.checkInternetConnection(this))
					uploadImage(selectedImage, base64String, bitmap);
			} else {
				AlertDialogManager.generalAlert(EditItemActivity.this, null,
						getResources().getString(R.string.error_random), false);
			}
		}
	}

	/**
	 * Returns the file path stored in the MediaStore DATA column of the query's first row; when
	 * the query returns no cursor, it returns the URI's own path.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		Cursor cursor = getContentResolver().query(contentUri, null, null,
				null, null);
		if (cursor == null) {
			return contentUri.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			String result = cursor.getString(idx);
			cursor.close();
			return result;
		}
	}

	/**
	 * Creates an empty JPEG named by timestamp in the app directory on external storage and
	 * records its path in imagePath for onActivityResult. The name is precise to the second, so
	 * two captures in the same second share one file. mkdir creates only the last directory level.
	 */
	private Uri getTempUri() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dt = sdf.format(new Date());
		File imageFile = new File(android.os.Environment.getExternalStorageDirectory()+ "/"+ getResources().getString(R.string.app_directory)+ "/", "Camera_" + dt + ".jpg");

		File file = new File(Environment.getExternalStorageDirectory() + "/"+ getResources().getString(R.string.app_directory));
		if (!file.exists()) {
			file.mkdir();
		}
		if (!imageFile.exists()) {
			try {
				imageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Same path as imageFile, kept as a string for Utility.resizeImage.
		imagePath = (Environment.getExternalStorageDirectory() + "/"+ getResources().getString(R.string.app_directory) + "/Camera_"+ dt + ".jpg");
		return Uri.fromFile(imageFile);
	}

	/**
	 * Builds the menu for a filled slot; positions 0, 1 and 2 of items and item_icons line up with
	 * the cases in the click handler below.
	 */
	private void generateDialogMenuForGalleryItem() {
		String[] items = { getResources().getString(R.string.gallery_menu_set_main), getResources().getString(R.string.gallery_menu_replace),getResources().getString(R.string.gallery_menu_delete) };
		final Drawable[] item_icons = {
				getResources().getDrawable(R.drawable.ic_photo_library_grey600_48dp),
				getResources().getDrawable(R.drawable.ic_add_to_photos_grey600_48dp),
				getResources().getDrawable(R.drawable.ic_delete_grey600_48dp) };

		ListAdapter adapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.menu_dialog_general, items) {
			// Each row view stores its holder as its tag, so a reused row skips the findViewById
			// calls.
			ViewHolder holder;

			class ViewHolder {
				ImageView icon;
				TextView title;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) EditItemActivity.this
						.getApplicationContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);

				if (convertView == null)

				{
					convertView = inflater.inflate(
							R.layout.menu_dialog_general, null);

					holder = new ViewHolder();

					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.title = (TextView) convertView.findViewById(R.id.title);

					convertView.setTag(holder);
				} else
					holder = (ViewHolder) convertView.getTag();
				holder.title.setText(items[position]);

				holder.icon.setImageDrawable(item_icons[position]);
				return convertView;
			}
		};
		AlertDialog.Builder menu_dialog = new AlertDialog.Builder(this);
		menu_dialog.setTitle(getResources().getString(R.string.gallery_menu_options_title))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						switch (item) {
						case 0: // make Main Item
							setItemImage();
							break;
						case 1: // Replace
							galleryItemReplaceMenu.show();
							break;
						case 2: // Delete
							deleteImage();
							break;
						}
						// The menu closes after any choice, once the chosen action has started or
						// shown its own dialog.
						dialog.dismiss();

					}
				});
		galleryItemEditMenu = menu_dialog.create();
		galleryItemEditMenu.setCanceledOnTouchOutside(true);
	}

	/**
	 * Builds the camera/gallery menu; its two entries line up with cases 0 and 1 below.
	 */
	private void generateDialogMenuForGalleryReplace() {
		String[] items = { getResources().getString(R.string.gallery_menu_camera),getResources().getString(R.string.gallery_menu_album) };
		final Drawable[] item_icons = {
				getResources().getDrawable(R.drawable.ic_photo_camera_grey600_48dp),
				getResources().getDrawable(R.drawable.ic_photo_grey600_48dp) };

		ListAdapter adapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.menu_dialog_general, items) {
			ViewHolder holder;

			class ViewHolder {
				ImageView icon;
				TextView title;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) EditItemActivity.this
						.getApplicationContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);

				if (convertView == null)

				{
					convertView = inflater.inflate(
							R.layout.menu_dialog_general, null);

					holder = new ViewHolder();

					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.title = (TextView) convertView.findViewById(R.id.title);

					convertView.setTag(holder);
				} else
					holder = (ViewHolder) convertView.getTag();
				holder.title.setText(items[position]);

				holder.icon.setImageDrawable(item_icons[position]);
				return convertView;
			}
		};
		AlertDialog.Builder menu_dialog = new AlertDialog.Builder(this);
		menu_dialog.setTitle(getResources().getString(R.string.gallery_menu_replace_title)).setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int item) {

								switch (item) {
								case 0: // Camera
									Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
									// EXTRA_OUTPUT makes the camera write into the file from
									// getTempUri, which also sets imagePath before the camera
									// starts.
									cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,getTempUri());
									startActivityForResult(cameraIntent,CAMERA_REQUEST_CODE);

									break;
								case 1: // From Gallery
									// ACTION_PICK on external images returns a content URI, which
									// onActivityResult opens.
									Intent i = new Intent(
											Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(i,RESULT_LOAD_IMAGE);

									break;
								}
								dialog.dismiss();

							}
						});
		galleryItemReplaceMenu = menu_dialog.create();
		galleryItemReplaceMenu.setCanceledOnTouchOutside(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// reportActivityStart and reportActivityStop are paired in onStart and onStop under the
		// same flag.
		if (Constant.enableGA2) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Constant.enableGA2) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

	/**
	 * Hides the soft keyboard using the window token of the focused view; nothing happens when no
	 * view has focus.
	 */
	private void hideKeyboard() {
	    // Check if no view has focus:
	    View view = this.getCurrentFocus();
	    if (view != null) {
	        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}

}
