/*
 * Lets the user view, replace, promote and delete the profile pictures kept on a server, one per
 * slot, and shows the saved status text. Server replies travel one way into the screen. A worker
 * thread parses the JSON into ImageModel items, SetListIntoPref writes each URL to the preference
 * key profileImage_<index> and the server image id to that slot's view tag, then getDataFromPref
 * copies the preferences into profileImageUrl and showImage draws them. A tap on a slot stores
 * selectedImage, and the menu choice, camera or album result, upload, delete or promote that
 * follows all act on that stored index. Network calls run on plain threads and return through
 * runOnUiThread, and the shared progress dialog is closed on both their success and failure paths.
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
import android.view.View;
import android.view.ViewGroup;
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
import com.lanvanix.swappyapp.swappy.model.ImageModel;
import com.lanvanix.swappyapp.swappy.utility.AlertDialogManager;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.JsonParser;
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

public class EditProfileActivity extends Activity implements View.OnClickListener {
	/**
	 * Serves both as the log tag and as the screen name sent to analytics.
	 */
	private static final String TAG = "Edit Profile Activity";
	
	/**
	 * These four arrays are parallel and indexed by slot number. initData fills exactly six slots
	 * by hand, so they only line up while Constant.PROFILE_IMAGES_LIMIT is 6.
	 */
	private ImageView[] profileImage = new ImageView[Constant.PROFILE_IMAGES_LIMIT];
	/**
	 * The placeholder for each slot is visible only while that slot has no picture URL.
	 */
	private ImageView[] profileImageHolder = new ImageView[Constant.PROFILE_IMAGES_LIMIT];
	/**
	 * Holds a snapshot of the preferences, refreshed by getDataFromPref before each use. An empty
	 * string marks an empty slot.
	 */
	private String[] profileImageUrl = new String[Constant.PROFILE_IMAGES_LIMIT];
	private ProgressBar[] imageProgress = new ProgressBar[Constant.PROFILE_IMAGES_LIMIT];
	private int mobile_width = 480;
	private SharedPreferences preferences;
	/**
	 * Created once in initData and shared by the UI-thread runnables that write slot URLs.
	 */
	private SharedPreferences.Editor editor;
	private EditText statusEditText;
	/**
	 * Both menus are built once in initData and shown again on every tap.
	 */
	private AlertDialog galleryItemReplaceMenu;
	private AlertDialog galleryItemEditMenu;
	/**
	 * Request codes that onActivityResult uses to tell a camera capture from an album pick.
	 */
	private static final int CAMERA_REQUEST_CODE = 100;
	private static final int RESULT_LOAD_IMAGE = 101;
	/**
	 * Path of the file the camera was told to write, set by getTempUri just before the camera
	 * starts.
	 */
	private String imagePath;
	private Bitmap photoBitmap;
	/**
	 * Written by the upload and delete threads from the errFlag field of the reply. uploadImage
	 * treats 0 as success.
	 */
	int errorFlag = 1;
	/**
	 * The slot index of the last tapped image. It stays set across the menu dialog and the
	 * external camera or album activity, so their results land in the right slot.
	 */
	private int selectedImage;
	private ImageOptions options;
	private AQuery aQuery;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile);
		initData();
		
		
	}
	
	/**
	 * Binds the slot views, builds both menus, loads the status text and, when online, starts the
	 * picture fetch. Everything after this reads the fields it sets.
	 */
	private void initData() {
		// A screen-view hit is sent only while Constant.enableGA is on.
		if (Constant.enableGA){
			Tracker t = ((SwappyAnalytics) getApplication()).getTracker(
			    SwappyAnalytics.TrackerName.APP_TRACKER);
			t.setScreenName(TAG);
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		
		aQuery = new AQuery(this);
		
		// options is used for setting up the configuration of AQuery
				options = new ImageOptions();
				options.fileCache = true;
				options.memCache = true;
				options.animation = AQuery.FADE_IN;

		// The array index is both the suffix of the preference key and the slot index sent to the
		// server.
		profileImage[0]=(ImageView) findViewById(R.id.image1);
		profileImageHolder[0]=(ImageView) findViewById(R.id.image_holder1);
		
		profileImage[1]=(ImageView) findViewById(R.id.image2);
		profileImageHolder[1]=(ImageView) findViewById(R.id.image_holder2);
		
		profileImage[2]=(ImageView) findViewById(R.id.image3);
		profileImageHolder[2]=(ImageView) findViewById(R.id.image_holder3);
		
		profileImage[3]=(ImageView) findViewById(R.id.image4);
		profileImageHolder[3]=(ImageView) findViewById(R.id.image_holder4);
		
		profileImage[4]=(ImageView) findViewById(R.id.image5);
		profileImageHolder[4]=(ImageView) findViewById(R.id.image_holder5);
		
		profileImage[5]=(ImageView) findViewById(R.id.image6);
		profileImageHolder[5]=(ImageView) findViewById(R.id.image_holder6);
		
		// The menus must exist before any slot click listener can call onImageClick, which shows
		// them.
		generateDialogMenuForGalleryItem();
		generateDialogMenuForGalleryReplace();
		
		for(int i=0;i<Constant.PROFILE_IMAGES_LIMIT;i++){
			profileImage[i].setOnClickListener(this);
		}
		// showImage hands these ids to AQuery, which shows each bar while its slot downloads.
		imageProgress[0] = (ProgressBar) findViewById(R.id.progress1);
		imageProgress[1] = (ProgressBar) findViewById(R.id.progress2);
		imageProgress[2] = (ProgressBar) findViewById(R.id.progress3);
		imageProgress[3] = (ProgressBar) findViewById(R.id.progress4);
		imageProgress[4] = (ProgressBar) findViewById(R.id.progress5);
		imageProgress[5] = (ProgressBar) findViewById(R.id.progress6);
		
		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		statusEditText = (EditText) findViewById(R.id.status_text);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.back_button);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		Typeface boldFont = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.bold_font));
		
		titleTextView.setTypeface(boldFont);
		statusEditText.setText(preferences.getString("userStatus", ""));
		// When offline, no fetch runs and the slot tags stay unset, which deleteImage and
		// setProfileImage must cope with.
		if (AlertDialogManager.checkInternetConnection(this)){
			getProfileImages();
		}
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditProfileActivity.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The URLs are reloaded first so the empty-slot test in onImageClick sees the latest
		// committed preferences. An unknown view id leaves selectedImage at its previous value.
		getDataFromPref();
		switch(v.getId()){
		case R.id.image1: selectedImage=0;break;
		case R.id.image2: selectedImage=1;break;
		case R.id.image3: selectedImage=2;break;
		case R.id.image4: selectedImage=3;break;
		case R.id.image5: selectedImage=4;break;
		case R.id.image6: selectedImage=5;break;
		default: break;
		}
		onImageClick();
	}
	
	/**
	 * Method to read the profile image urls saved in Preference into profileImageUrl
	 */
	private void getDataFromPref() {
		// A key that was never written, or was removed by deleteImage, reads back as an empty
		// string.
		for(int i=0;i<Constant.PROFILE_IMAGES_LIMIT;i++){
			profileImageUrl[i]=preferences.getString("profileImage_"+i, "");
		}
	}
	
	/**
	 * This method shows the profile images fetched from server from the url which are saved in Preference. 
	 * If there is no url in the Preference of a paricular index, the default image is set.
	 */
	private void showImage() {
		for(int i=0;i<Constant.PROFILE_IMAGES_LIMIT;i++){
			// matches("") is true only for the empty string, so this is an emptiness test.
			if(!profileImageUrl[i].matches("")){
				// AQuery loads the URL with the file and memory cache options from initData and
				// drives this slot's progress bar.
				aQuery.id(profileImage[i]).image(profileImageUrl[i],options).progress(imageProgress[i].getId());
				profileImageHolder[i].setVisibility(View.GONE);
			}else{
				profileImageHolder[i].setVisibility(View.VISIBLE);
				// An empty slot has nothing to load, so its progress bar is hidden and the
				// placeholder stays visible.
				imageProgress[i].setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Called on worker threads. Slots missing from the list keep whatever URL and tag they had
	 * before, and an empty list changes nothing.
	 */
	protected void SetListIntoPref(ArrayList<ImageModel> imageList) {
		if (imageList.size() > 0) {
			for (int i = 0; i < imageList.size(); i++) {
				ImageModel imageModel = imageList.get(i);
				setImageTagAndUrlToPref(imageModel.getIndexId(), imageModel.getImageId(), imageModel.getImageUrl());
			}
		}
	}
	
	/**
	 * The work is posted to the UI thread because it touches a view, and callers run on worker
	 * threads. The tag holds the server image id as a string, which deleteImage later turns back
	 * into an int. indexId must lie within the slot range, or the posted runnable throws on the UI
	 * thread.
	 */
	protected void setImageTagAndUrlToPref(final int indexId, final int imageId, final String url){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				editor.putString("profileImage_"+indexId, url);
				editor.commit();
				profileImage[indexId].setTag(imageId+"");
			}
		});
		
	}
	
	/**
	 * This method is called to download all the profile images of the current user
	 */
	private void getProfileImages(){
		AlertDialogManager.showProcess(this, getResources().getString(R.string.alert_images_loading));
		// The request, parsing and preference writes run off the UI thread, and only the view
		// refresh returns to it.
		final Thread imageDownloadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Utilities mUtilities = new Utilities();
				try {
					// Sends the user id stored in preferences, or an empty string when none is
					// stored.
					String[] params = {preferences.getString("facebookId", "")};
					List<NameValuePair> nameValuePairList = mUtilities.getProfileParameter(params);
					
					String jsonResponse = mUtilities.makeHttpRequest(Constant.getProfilePic_url, "POST", nameValuePairList);
				
					
						AppLog.Log(TAG, "Image json:" + jsonResponse);
						ArrayList<ImageModel> imageList= JsonParser.parseProfileImageData(jsonResponse);
						AppLog.Log(TAG, "Return Image Size:" + imageList.size());

						SetListIntoPref(imageList);
						// This refresh is posted after the per-slot runnables queued by
						// SetListIntoPref, so the UI queue runs those first and getDataFromPref
						// reads the new URLs.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								getDataFromPref();
								showImage();
								AlertDialogManager.closeProcess();
							}
						});
						
						
					
				
				} catch (Exception e) {
					// Any failure, whether network, parsing or an exception in SetListIntoPref,
					// only closes the dialog. The slots keep their previous state and no message
					// is shown.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AlertDialogManager.closeProcess();
						}
					});
					
				}
			}
		});
		imageDownloadThread.start();
	}
	
	/**
	 * This method is to set/change the profile picture seleceted by the user.
	 */
	private void setProfileImage() {
		if (AlertDialogManager.checkInternetConnection(this)){
			
				String imageId = null;
				// The first slot sends no image id. The other slots send the server id from their
				// tag, which is null if no server reply has set it yet.
				if (selectedImage!=0){
					imageId = ((String) profileImage[selectedImage].getTag());
				}
				
				
				AlertDialogManager.showProcess(this, getResources().getString(R.string.alert_image_changing));
				
				AppLog.Log(TAG, "Facebook Id::"+preferences.getString("facebookId", "")+", index Id::"+selectedImage+", image Id::"+imageId);
				
				final String imageID=imageId;
				final Thread setProfileImageThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							Utilities mUtilities = new Utilities();
							try {
								// Carries the user id, the slot index as text and the image id.
								// selectedImage is read when the thread runs.
								String[] params = {preferences.getString("facebookId", ""), ""+selectedImage, imageID};
								List<NameValuePair> nameValuePairList = mUtilities.getChangeProfilePicParameter(params);
								
								String jsonResponse = mUtilities.makeHttpRequest(Constant.changeProfilePic_url, "POST", nameValuePairList);
								
								AppLog.Log(TAG, "Response after changing profile:" + jsonResponse);
								// The reply is parsed like a fetch, and every slot it returns is
								// rewritten in preferences and tags.
								ArrayList<ImageModel> listProfile = JsonParser.parseProfileImageData(jsonResponse);
								
								SetListIntoPref(listProfile);
								
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// With both size limits at 0, AQuery trims its file cache
										// to nothing. A slot whose URL now shows a different
										// picture is then loaded fresh instead of from cache.
										AQUtility.cleanCacheAsync(EditProfileActivity.this, 0, 0);
										getDataFromPref();
										showImage();
										AlertDialogManager.closeProcess();
									}
								});
								
								
							} catch (Exception e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										AlertDialogManager.closeProcess();
									}
								});
								
							}
						}
					});
				setProfileImageThread.start();
			}
		
	}
	
	
	/**
	 * Function to delete an image from server and set the default image in place of the deleted one
	 */
	private void deleteImage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.confirm_image_delete_title));
		builder.setMessage(getResources().getString(R.string.confirm_image_delete));
		// The dialog cannot be dismissed by back or an outside touch, so the user must answer yes
		// or no.
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (AlertDialogManager.checkInternetConnection(EditProfileActivity.this)){
					// The tag is set from a server response. Without one, as when the screen
					// opened offline, the pictures are fetched and the user is asked to try again.
					String Tag = ((String) profileImage[selectedImage].getTag());
					if (Tag == null) {
						getProfileImages();
						AlertDialogManager.generalAlert(EditProfileActivity.this, null, getResources().getString(R.string.error_random), false);
						return;
					}
					// The server delete runs in the background while the slot below is cleared at
					// once, without waiting for the reply.
					deleteImageFromServer(Integer.parseInt(Tag));
					AQUtility.cleanCacheAsync(EditProfileActivity.this, 0, 0);
					// Writing null removes the key, so getDataFromPref reads an empty string and
					// the next tap opens the replace menu.
					editor.putString("profileImage_"+selectedImage, null);
					editor.commit();
					profileImage[selectedImage].setImageDrawable(null);
					profileImageHolder[selectedImage].setVisibility(View.VISIBLE);
				}
				
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Called when any of the item in gallery get selected.
	 * If a empty view of image is tapped, menu for replacing the image is shown
	 * If an existing image is tapped, menu for editing the image is shown
	 */
	private void onImageClick() {
		AppLog.Log(TAG, "Image Selected URL: "+profileImageUrl[selectedImage]);
		// Slot 0 gets the replace menu whether or not it holds a picture. The set-main and delete
		// choices are therefore offered only for slots 1 and up that have a URL.
		if(profileImageUrl[selectedImage].equals("")){
			galleryItemReplaceMenu.show();
		}else if(selectedImage == 0){
			galleryItemReplaceMenu.show();
		}else{
			galleryItemEditMenu.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both sources lead to one bitmap, which the shared block below uploads.
		Bitmap bitmap = null;
		// imagePath was set by getTempUri before the camera started, and the captured file is read
		// from that path.
		if (CAMERA_REQUEST_CODE==requestCode && resultCode == RESULT_OK) {
			// Without a path there is no captured file to read, so the result is dropped without a
			// message.
			if (imagePath == null) {
				return;
			}
			// now converts the image path to bitmap and resizes it for uploading it into the server
			
			bitmap = Utility.resizeImage(imagePath);
		}else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != data) {
			// The album returns a content URI, so the image is decoded from its stream rather than
			// from a path.
			Uri contentURI = data.getData();
				try {
					
					InputStream is = getContentResolver().openInputStream(contentURI);
					// decodeStream returns null for data it cannot decode, which leads to the
					// error alert below.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			
			if(bitmap !=null){
				// resize the bitmap so as to be uploaded fast
				
				bitmap = Utility.resizeImageWithoutURI(bitmap);
			}
		}
		// A cancelled result does nothing. An OK result with no bitmap, such as from failed
		// decoding, shows the generic error.
		if(resultCode == RESULT_OK){
			if(bitmap !=null){
				// encodes the bitmap into a Base64 String for uploading
				String base64String = Utility.getBase64String(bitmap);
				if (AlertDialogManager.checkInternetConnection(this)){
					// The slot shows the local bitmap at once, before the server confirms the
					// upload.
					uploadImage(selectedImage,base64String);
					aQuery.id(profileImage[selectedImage]).image(bitmap);
					// This runs in the same UI callback that started the upload. The upload
					// thread's setImageTagAndUrlToPref runnable can only run afterwards, so on
					// success the server URL always replaces this value.
					editor.putString("profileImage_"+selectedImage, imagePath);
					editor.commit();
				}
			}else{
				AlertDialogManager.generalAlert(this, null, getResources().getString(R.string.error_random), false);
			}
		}
		
	}
	
	
	private String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
		String result;
		if (cursor == null) {
			result = contentURI.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			result = cursor.getString(idx);
			cursor.close();
		}
		return result;
	}
	
	/**
	 * The user id and numeric image id are posted, and the server's errMsg is shown as a toast
	 * whatever errFlag says.
	 */
	private void deleteImageFromServer(final int image_id) {
		AlertDialogManager.showProcess(this, getResources().getString(R.string.alert_image_deleting));
		
		final Thread deleteImageThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Utilities mUtilities = new Utilities();
				try {

					String[] params = {preferences.getString("facebookId", ""), ""+image_id};
					List<NameValuePair> nameValuePairList = mUtilities.getDeleteProfilePicParameter(params);
					
					String jsonResponse = mUtilities.makeHttpRequest(Constant.deleteProfilePic_url, "POST", nameValuePairList);

					// A reply that is not JSON, or that lacks errFlag or errMsg, throws and goes
					// to the catch block below.
					JSONObject object = new JSONObject(jsonResponse);


					errorFlag = object.getInt("errFlag");
					AppLog.Log(TAG, "Delete json:" + jsonResponse);
					final String errorMsg = object.getString("errMsg");
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AlertDialogManager.closeProcess();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(EditProfileActivity.this, errorMsg, Toast.LENGTH_LONG).show();
								}
							});
						}
					});
					
				} catch (Exception e) {
					// The slot was cleared before the request; the pictures are fetched again so
					// it shows what the server still holds.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AlertDialogManager.closeProcess();
							getProfileImages();
							AlertDialogManager.generalAlert(EditProfileActivity.this, null, getResources().getString(R.string.error_server), false);
						}
					});
					
				}
		
			}
		});
		deleteImageThread.start();
			
		
	}
	private void uploadImage(final int id,final String base64){
		AlertDialogManager.showProcess(this, getResources().getString(R.string.alert_image_uploading));
		AppLog.Log(TAG, "Index ID:: "+id+" AND base64:: "+base64);
		final Thread imageUploadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Utilities mUtilities = new Utilities();
				try {
					
					// Carries the user id, the slot index as text and the Base64 image.
					String[] params = {preferences.getString("facebookId", ""), id+"", base64};
					List<NameValuePair> nameValuePairList = mUtilities.getUploadProfilePicParameter(params);
					
					String jsonResponse = mUtilities.makeHttpRequest(Constant.uploadProfilePic_url, "POST", nameValuePairList);
					AppLog.Log(TAG, "Upload image response:" + jsonResponse);
					
					JSONObject object = new JSONObject(jsonResponse);

					errorFlag = object.getInt("errFlag");
					final String errorMsg = object.getString("errMsg");
					// On success, the returned server id and picture URL are stored for the slot,
					// so later delete and set-main actions have an id to send.
					if (errorFlag == 0) {
						setImageTagAndUrlToPref(id, object.getInt("ent_image_id"), object.getString("picURL"));
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								AQUtility.cleanCacheAsync(EditProfileActivity.this, 0, 0);
								AlertDialogManager.closeProcess();
								Toast.makeText(EditProfileActivity.this, errorMsg, Toast.LENGTH_LONG).show();
							}
						});
						
					} else {
						// The server's message is shown as an alert. The slot keeps the local
						// bitmap and the value written by onActivityResult.
						runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AlertDialogManager.closeProcess();
							AlertDialogManager.generalAlert(EditProfileActivity.this, null, errorMsg, false);
						}
						});
						
					}
					AppLog.Log(TAG, "Answer json:" + jsonResponse);
					
				} catch (Exception e) {
					// A network or parsing failure only closes the dialog, with no message shown.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AlertDialogManager.closeProcess();
						}
					});
					
				}
		
			}
		});
		imageUploadThread.start();
	}
	
	/**
	 * Method called to create a temporary file in the device in the specified path for capturing the image using camera
	 */
	private Uri getTempUri() {
		
		// The name has one-second resolution, so two captures within the same second share a file,
		// which the exists check below then keeps.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		
		String dt = sdf.format(new Date());
		
		File imageFile = new File(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_directory)+"/", "Camera_"+ dt +".jpg");
		
		// mkdir creates only the last directory level, under the external storage root.
		File file = new File(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_directory));
		if(!file.exists()){
			file.mkdir();
		}
		if (!imageFile.exists()){
			try {
				imageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Built from the same parts as imageFile, so onActivityResult reads the exact file handed
		// to the camera. The two expressions must stay in sync.
		imagePath = Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_directory)+"/"+"Camera_"+ dt +".jpg";
		return Uri.fromFile(imageFile);
	}
	
	/**
	 * Builds the menu for a filled slot. Positions in items and item_icons map to the switch cases
	 * 0 to 2 below.
	 */
	private void generateDialogMenuForGalleryItem() {
		final String items[] = {getResources().getString(R.string.gallery_menu_set_main), getResources().getString(R.string.gallery_menu_replace), getResources().getString(R.string.gallery_menu_delete)};
		final Drawable item_icons[] = {getResources().getDrawable(R.drawable.ic_photo_library_grey600_48dp), getResources().getDrawable(R.drawable.ic_add_to_photos_grey600_48dp), getResources().getDrawable(R.drawable.ic_delete_grey600_48dp)};
		ListAdapter adapter = new ArrayAdapter<String>( getApplicationContext(), R.layout.menu_dialog_general, items ) {
			// A view holder caches the icon and title lookups, so a recycled row skips
			// findViewById.
			ViewHolder holder;
			class ViewHolder {
				ImageView icon;
				TextView title;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				final LayoutInflater inflater = (LayoutInflater) 
															getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if ( convertView == null ) {
					convertView = inflater.inflate(R.layout.menu_dialog_general, null);
					// Do some initialization
					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					convertView.setTag(holder);
				} else {
					// Otherwise re-use the converted view
					holder = (ViewHolder) convertView.getTag();
				}

				holder.title.setText(items[position]);
				holder.icon.setImageDrawable(item_icons[position]);
				return convertView;
			}
		};

		AlertDialog.Builder menu_dialog = new AlertDialog.Builder(this);
		menu_dialog.setTitle(getResources().getString(R.string.gallery_menu_options_title))
		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// These cases follow the order of items: set main, replace, delete.
				switch(item) {
				case 0: setProfileImage();
				break;
				// Replace reuses the camera/album menu, and selectedImage still names the same
				// slot.
				case 1: galleryItemReplaceMenu.show();
				break;
				case 2: deleteImage();
				break;
				default:
					break;
				}
				dialog.dismiss();
			}
		}
		);

		galleryItemEditMenu = menu_dialog.create();
		galleryItemEditMenu.setCanceledOnTouchOutside(true);

	}
	/**
	 * Builds the menu for choosing a new picture source. Position 0 is the camera and position 1
	 * is the album, matching items and item_icons.
	 */
	private void generateDialogMenuForGalleryReplace() {
		final String items[] = {getResources().getString(R.string.gallery_menu_camera), getResources().getString(R.string.gallery_menu_album)};
		final Drawable item_icons[] = {getResources().getDrawable(R.drawable.ic_photo_camera_grey600_48dp), getResources().getDrawable(R.drawable.ic_photo_grey600_48dp)};
		ListAdapter adapter = new ArrayAdapter<String>( getApplicationContext(), R.layout.menu_dialog_general, items ) {
			ViewHolder holder;
			class ViewHolder {
				ImageView icon;
				TextView title;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				final LayoutInflater inflater = (LayoutInflater) 
															getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if ( convertView == null ) {
					convertView = inflater.inflate(R.layout.menu_dialog_general, null);
					// Do some initialization
					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					convertView.setTag(holder);
				} else {
					// Otherwise re-use the converted view
					holder = (ViewHolder) convertView.getTag();
				}

				holder.title.setText(items[position]);
				holder.icon.setImageDrawable(item_icons[position]);
				return convertView;
			}
		};

		AlertDialog.Builder menu_dialog = new AlertDialog.Builder(this);
		menu_dialog.setTitle(getResources().getString(R.string.gallery_menu_replace_title))
		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
				case 0: 
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// getTempUri is called here, before the camera starts, so that imagePath is
					// set when onActivityResult reads it.
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
					startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
					break;
				case 1: 
					// Picks from the external image store. The result arrives under
					// RESULT_LOAD_IMAGE with a content URI.
					Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, RESULT_LOAD_IMAGE);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		}
		);

		galleryItemReplaceMenu = menu_dialog.create();
		galleryItemReplaceMenu.setCanceledOnTouchOutside(true);

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Activity start and stop reporting use enableGA2, a separate flag from the enableGA
		// screen hit in initData.
		if (Constant.enableGA2){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Constant.enableGA2){
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
