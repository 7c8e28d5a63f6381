/*
 * Runs the app's sign-in screen, where a user signs up or in with Facebook or with email, then
 * opens MainActivity. Clicks are handled on the UI thread; each blocking HTTP request runs on its
 * own Thread, and results come back through runOnUiThread. Shared fields carry data between these
 * steps: the location callback fills mLatitude/mLongitude, GCM registration fills regId, and the
 * Facebook parse fills data. All of them are read when the positional parameter arrays for the
 * login requests are built. The dataSent flag lets only one registration request run at a time,
 * and cancelRegistration clears it after a failure.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvanix.swappyapp.swappy.adapter.LoginAdapter;
import com.lanvanix.swappyapp.swappy.model.FacebookData;
import com.lanvanix.swappyapp.swappy.utility.AlertDialogManager;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.ExtendedGallery;
import com.lanvanix.swappyapp.swappy.utility.GalleryData;
import com.lanvanix.swappyapp.swappy.utility.JsonParser;
import com.lanvanix.swappyapp.swappy.utility.LocationFinder;
import com.lanvanix.swappyapp.swappy.utility.LocationFinder.LocationResult;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;
import com.lanvanix.swappyapp.swappy.utility.Utilities;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Implements OnClickListener so one onClick handles the main-screen buttons and the privacy text;
 * the email form's buttons get their own anonymous listeners in initData.
 */
public class Login extends Activity implements OnClickListener {

	private static final String TAG = "Login";
	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Sender id passed to gcm.register in GCMRegistration.
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Made fresh (today's date) just before each birthday dialog opens, then overwritten with the
	 * chosen date by fbDate or emailDate.
	 */
	private Calendar mCalendar;
	private Button btnLoginFacebook, btnLoginEmail, btnLoginFacebook2;
	private SharedPreferences preferences;
	private Editor editor;
	/**
	 * Facebook profile parsed in loadFbImageInThread; fbDate reads it later, so it must be
	 * assigned before the birthday dialog is shown.
	 */
	FacebookData data;

	private SessionManager mSessionManager;

	/** Location Service */
	private double mLatitude = 0.0;
	/**
	 * Both coordinates start at 0.0, which fetchLocation and mLocationResult treat as "no fix";
	 * until a fix arrives, the requests send "0.0" for each.
	 */
	private double mLongitude = 0.0;
	/**
	 * Kept so onPause, onStop and onDestroy can dismiss the location dialog.
	 */
	private AlertDialog locationAlert;
	/**
	 * Limits the disabled-location warning in onResume to once per activity instance.
	 */
	private Boolean onceWarnLocation = false;

	/** Gallery */
	private LinearLayout countLayout, emailLoginLayout, privacyLayout;
	private RelativeLayout mainLayout;
	private ArrayList<GalleryData> imageList;
	private LoginAdapter mAdapterForGallery;
	/**
	 * One dot per gallery image; onItemSelected indexes this array by gallery position.
	 */
	private TextView[] counterDots;
	/**
	 * Set from imageList.size() in getPreviewImages and used as the dot count.
	 */
	private int count;

	/** Email Login */
	private Animation animBottomUp;
	/**
	 * Sign-up and sign-in share these fields; which ones are visible decides the form's mode (see
	 * the "already" button and onBackPressed).
	 */
	EditText emailLoginName, emailLoginEmail, emailLoginEmail2, emailLoginPassword, emailLoginPassword2;
	Spinner emailLoginGender;
	private Button emailLoginSignUpBtn, emailLoginSignInBtn;
	TextView emailLoginAlreadyBtn, emailLoginForgotBtn;

	/** GCM */
	private GoogleCloudMessaging gcm;
	/**
	 * Filled from preferences by registerGCM or by GCMRegistration after a successful register,
	 * and sent in every login request.
	 */
	private String regId;
	/**
	 * Checked and set by both registration senders so a second tap cannot start a second request;
	 * cleared by cancelRegistration and by emailLogin's rejected-credentials branch.
	 */
	boolean dataSent = false;

	/** Facebook */
	private UiLifecycleHelper uiHelper;

	/**
	 * The Facebook helper gets savedInstanceState before the layout is set. initData runs before
	 * registerGCM because getRegistrationId and storeRegistrationId use the preferences and editor
	 * that initData assigns.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -for Facebook-----------------------------------------------
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		// ------------------------------------------------------------
		setContentView(R.layout.login);

		initData();
		registerGCM();
		printKeyHash();
	}

	/**
	 * Sets up analytics, preferences, the view references, the preview gallery with its dots, and
	 * the email form's listeners.
	 */
	private void initData() {
		// A screen-view hit is sent only when the enableGA flag is on.
		if(Constant.enableGA) {
			Tracker t = ((SwappyAnalytics) getApplication()).getTracker(
					SwappyAnalytics.TrackerName.APP_TRACKER);
			t.setScreenName("Login");
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		mSessionManager = new SessionManager(this);
		// One shared editor serves every preference write in this class; each writer calls commit
		// itself.
		editor = preferences.edit();
		ExtendedGallery galleryForPreview = (ExtendedGallery) findViewById(R.id.gallery);
		
		TextView txtPrivacy = (TextView) findViewById(R.id.txtLoginPrivacy);
		txtPrivacy.setOnClickListener(this);

		mainLayout = (RelativeLayout) findViewById(R.id.login_main_layout);
		emailLoginLayout = (LinearLayout) findViewById(R.id.email_login_layout);
		privacyLayout = (LinearLayout) findViewById(R.id.privacy_layout);

		btnLoginFacebook2 = (Button) findViewById(R.id.facebook_login_button1);
		btnLoginFacebook2.setOnClickListener(this);
		btnLoginFacebook = (Button) findViewById(R.id.facebook_login_button2);
		btnLoginFacebook.setOnClickListener(this);
		btnLoginEmail = (Button) findViewById(R.id.email_login_button);
		btnLoginEmail.setOnClickListener(this);
		
		// Gallery Adapter
		imageList = new ArrayList<>();
		countLayout = (LinearLayout) findViewById(R.id.image_count_homescreen);
		mAdapterForGallery = new LoginAdapter(this, imageList);
		galleryForPreview.setAdapter(mAdapterForGallery);
		// Must run after countLayout and mAdapterForGallery are assigned, because it adds dots to
		// the one and notifies the other.
		getPreviewImages();
		
		galleryForPreview.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// Every dot is reset to grey first so that only the selected position ends
						// up blue.
						for (int i = 0; i < count; i++) {
							counterDots[i].setTextColor(getResources().getColor(R.color.light_grey_text));
						}
						counterDots[pos].setTextColor(getResources().getColor(R.color.swappy_blue));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Email Login
		
		animBottomUp = AnimationUtils.loadAnimation(this,R.anim.helpscreen_in_to_out);
		
		emailLoginEmail = (EditText) findViewById(R.id.email_login_email);
		emailLoginEmail2 = (EditText) findViewById(R.id.email_login_email2);
		emailLoginName = (EditText) findViewById(R.id.email_login_name);
		emailLoginGender = (Spinner) findViewById(R.id.email_login_gender);
		emailLoginPassword = (EditText) findViewById(R.id.email_login_password);
		emailLoginPassword2 = (EditText) findViewById(R.id.email_login_password2);
		emailLoginSignUpBtn = (Button) findViewById(R.id.email_login_signup_button);
		emailLoginSignInBtn = (Button) findViewById(R.id.email_login_signin_button);
		emailLoginAlreadyBtn = (TextView) findViewById(R.id.email_login_already_button);
		emailLoginForgotBtn = (TextView) findViewById(R.id.email_login_forgot_button);

		emailLoginSignUpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// The validator checks every field and marks each invalid one, so the user sees
				// all problems at once.
				if (signUpErrorCheck(emailLoginEmail, emailLoginEmail2, emailLoginName,
						emailLoginGender, emailLoginPassword, emailLoginPassword2, Login.this)) {
					
					// With collectDOB on, nothing is sent here: the birthday dialog opens and
					// emailDate sends once a date is picked. Otherwise the request goes out at
					// once with an empty birth date.
					if (Constant.collectDOB) {
						mCalendar = Calendar.getInstance();
						/** DATE */
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Opens at today's date because mCalendar was just created.
								DatePickerDialog birthdayDialog = new DatePickerDialog(Login.this, emailDate, mCalendar.get(Calendar.YEAR),
									mCalendar.get(Calendar.MONTH),mCalendar.get(Calendar.DAY_OF_MONTH));
								birthdayDialog.setTitle(getResources().getString(R.string.login_birthday));
								birthdayDialog.setCancelable(true);
								birthdayDialog.setCanceledOnTouchOutside(false);
								birthdayDialog.show();
							}
						});
					} else {
						// The request blocks on HTTP, so it runs off the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The order is name, email, password, birth date, gender label,
								// and sendEmailLoginDataToServer reads it by index 0 to 4. Name
								// and email are trimmed; the password is sent as typed.
								String[] params = {
										emailLoginName.getText().toString().trim(),
										emailLoginEmail.getText().toString().trim(),
										emailLoginPassword.getText().toString(),
										"",
										String.valueOf(emailLoginGender.getSelectedItem())
										};
								
								sendEmailLoginDataToServer(params);
							}
						}) .start();
					}
				}
			}
		});

		emailLoginSignInBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				if (signInErrorCheck(emailLoginEmail,emailLoginPassword, Login.this)) {
					// The order is email, password, which emailLogin reads as param[0] and
					// param[1].
					final String[] params = {
							emailLoginEmail.getText().toString().trim(),
							emailLoginPassword.getText().toString()
							};
					new Thread(new Runnable() {
						@Override
						public void run() {
							emailLogin(params);
						}
					}).start();
				}
			}
		});

		emailLoginAlreadyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the form to sign-in mode by hiding the sign-up-only fields;
				// onBackPressed reverses this when the sign-in button is visible.
				emailLoginName.setVisibility(View.GONE);
				emailLoginEmail2.setVisibility(View.GONE);
				emailLoginGender.setVisibility(View.GONE);
				emailLoginPassword2.setVisibility(View.GONE);
				emailLoginSignUpBtn.setVisibility(View.GONE);
				emailLoginAlreadyBtn.setVisibility(View.GONE);
				emailLoginForgotBtn.setVisibility(View.VISIBLE);
				emailLoginSignInBtn.setVisibility(View.VISIBLE);
			}
		});

		emailLoginForgotBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Password reset reuses the sign-in email field and the same email rules.
				if (forgotPasswordErrorCheck(emailLoginEmail, Login.this)) {
					forgotPassword(emailLoginEmail.getText().toString().trim());
				}
			}
		});

	}

	/**
	 * Fills the gallery with six fixed images, then builds one grey dot per image in countLayout.
	 */
	private void getPreviewImages() {
		GalleryData galleryData = new GalleryData();
		galleryData.setResourceId(R.drawable.login1);
		imageList.add(galleryData);
		
		GalleryData galleryData1 = new GalleryData();
		galleryData1.setResourceId(R.drawable.login2);
		imageList.add(galleryData1);
		
		GalleryData galleryData2 = new GalleryData();
		galleryData2.setResourceId(R.drawable.login3);
		imageList.add(galleryData2);
		
		GalleryData galleryData3 = new GalleryData();
		galleryData3.setResourceId(R.drawable.login4);
		imageList.add(galleryData3);
		
		GalleryData galleryData4 = new GalleryData();
		galleryData4.setResourceId(R.drawable.login5);
		imageList.add(galleryData4);
		
		GalleryData galleryData5 = new GalleryData();
		galleryData5.setResourceId(R.drawable.login6);
		imageList.add(galleryData5);
		
		// Taken after every image is added, so the dot array matches the adapter's size.
		count = imageList.size();
		counterDots = new TextView[count];
		
		for (int i = 0; i < count; i++) {
			counterDots[i] = new TextView(this);
			counterDots[i].setTypeface(null, Typeface.BOLD);
			counterDots[i].setText(".");
			// setTextSize(float) takes scaled pixels, so the dot grows with the user's font
			// setting.
			counterDots[i].setTextSize(25);
			counterDots[i].setTextColor(getResources().getColor(R.color.light_grey_text));
			countLayout.addView(counterDots[i]);
		}

		// Needed because the list was filled after setAdapter was called.
		mAdapterForGallery.notifyDataSetChanged();
	}

	/**
	 * Runs three independent checks (email, name, password); each failing field gets an error and
	 * a shake, and a passing field has its error cleared. Returns true only if all three pass. For
	 * example, "a@b" contains '@' but has length 3 < 5, so it fails, while "ab@cd" passes the
	 * format checks.
	 */
	@SuppressWarnings("deprecation")
	private boolean signUpErrorCheck(EditText Email,EditText Email2, EditText Name, Spinner Gender, EditText PW1, EditText PW2, Context context) {
		Boolean error_flag = true;
		String email1 = Email.getText().toString().trim();
		String email2 = Email2.getText().toString().trim();
		String name = Name.getText().toString().trim();
		String pw1 = PW1.getText().toString();
		String pw2 = PW2.getText().toString();

		if (!email1.contains("@")) {
			Email.setError(context.getResources().getString(R.string.error_email));
			shakeError(Email);
			error_flag = false;
		} 
		else if (email1.length() < 5) {
			Email.setError(context.getResources().getString(R.string.error_email));
			shakeError(Email);
			error_flag = false;
		} 
		else if (!email1.equals(email2)) {
			Email.setError(context.getResources().getString(R.string.error_email_match));
			shakeError(Email);
			error_flag = false;
		} 
		else {
			Email.setError(null);
		}

		// After trimming, a name must have 2 to 16 characters.
		if (name.length() > 16) {
			Name.setError(context.getResources().getString(R.string.error_name_high_limit));
			shakeError(Name);
			error_flag = false;
		} 
		else if (name.length() < 2) {
			Name.setError(context.getResources().getString(R.string.error_name_low_limit));
			shakeError(Name);
			error_flag = false;
		} 
		else {
			Name.setError(null);
		}

		// The password is not trimmed: it needs at least 4 characters and must equal the
		// confirmation exactly.
		if (pw1.length() < 4) {
			PW1.setError(context.getResources().getString(R.string.error_password_limit));
			shakeError(PW1);
			error_flag = false;
		} 
		else if (!pw1.equals(pw2)) {
			PW1.setError(context.getResources().getString(R.string.error_password_match));
			shakeError(PW1);
			error_flag = false;
		} 
		else {
			PW1.setError(null);
		}
		return error_flag;
	}

	/**
	 * Uses the same email rules as sign-up. The password needs only length 4 or more, with no
	 * confirmation; a short one gets the error_password message.
	 */
	@SuppressWarnings("deprecation")
	private boolean signInErrorCheck(EditText Email,EditText PW,Context context) {
		Boolean error_flag = true;
		String email = Email.getText().toString().trim();
		String pw = PW.getText().toString();

		if (!email.contains("@")) {
			Email.setError(context.getResources().getString(R.string.error_email));
			shakeError(Email);
			error_flag = false;
		} 
		else if (email.length() < 5) {
			Email.setError(context.getResources().getString(R.string.error_email));
			shakeError(Email);
			error_flag = false;
		} 
		else {
			Email.setError(null);
		}
		if (pw.length() < 4) {
			PW.setError(context.getResources().getString(R.string.error_password));
			shakeError(PW);
			error_flag = false;
		} 
		else {
			PW.setError(null);
		}
		return error_flag;
	}

	/**
	 * Applies only the email rules ('@' present, trimmed length 5 or more).
	 */
	@SuppressWarnings("deprecation")
	private boolean forgotPasswordErrorCheck(EditText Email, Context context) {
		Boolean error_flag = true;
		String email = Email.getText().toString().trim();

		if (!email.contains("@")) {
			Email.setError(context.getResources().getString(R.string.error_email));
			shakeError(Email);
			error_flag = false;
		} 
		else if (email.length() < 5) {
			Email.setError(context.getResources().getString(R.string.error_email));
			shakeError(Email);
			error_flag = false;
		} 
		else {
			Email.setError(null);
		}
		return error_flag;
	}

	/**
	 * Loads the animation fresh on each call and skips the shake if loading returns null.
	 */
	private void shakeError(EditText errorBox) {
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.error_shake);
		if(shake != null) {
			errorBox.startAnimation(shake);
		}
	}

	/**
	 * Logs the Base64 form of a SHA digest of each signing certificate of this package; a lookup
	 * or digest failure is only logged.
	 */
	private void printKeyHash() {
		// Print out the key hash
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(),PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				AppLog.Log("KeyHash:",Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (NameNotFoundException e) {
			AppLog.Log(TAG,"Exception(NameNotFoundException) : " + e);
		} catch (NoSuchAlgorithmException e) {
			AppLog.Log(TAG,"Exception(NoSuchAlgorithmException) : " + e);
		}
	}

	/**
	 * Acts only when connected and when Play Services are available; otherwise regId is left as it
	 * was. A stored id still valid for this app version is reused, and an empty one starts
	 * background registration.
	 */
	private void registerGCM() {
		/** GCM REGISTRATION */
		if (AlertDialogManager.checkInternetConnection(this) && checkPlayServices()) {
			regId = getRegistrationId(this);
			if (regId.isEmpty()) {
				registerInBackground();
			} else {
				AppLog.Log(TAG, "reg id saved : " + regId);
			}
		}
	}
	
	// REGISTRATION ID SAVE 
	private void storeRegistrationId(Context context, String regId) {
		// Stores the id together with the current versionCode so getRegistrationId can discard it
		// after an app update. Called from GCMRegistration's background thread; commit writes
		// synchronously.
		final int appVersion = getAppVersion(context);
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

	// REGISTRATION ID FETCH 
	private String getRegistrationId(Context context) {
		// Returns "" when nothing is stored or when the stored version differs from the current
		// one.
		String registrationId = preferences.getString("registration_id", "");

		if (registrationId.isEmpty()) {
			return "";
		}

		// A registration ID stored for another app version is discarded.
		int registeredVersion = preferences.getInt("appVersion",Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}

	/*****************************************************************/
	@Override
	public void onClick(View v) {
		// The email button opens the form only when the connectivity check passes.
		switch (v.getId()) {
		case R.id.email_login_button:
			AppLog.Log(TAG, "Clicked Email Login Button...");
			if (AlertDialogManager.checkInternetConnection(Login.this))
				openEmailLogin();
			break;
		case R.id.facebook_login_button1:
		case R.id.facebook_login_button2:
			AppLog.Log(TAG, "Clicked Facebook Login Button...");
			if (AlertDialogManager.checkInternetConnection(Login.this)) {
				// Every login button is disabled so Facebook login cannot be started twice.
				// loadFbImageInThread re-enables them on each outcome, and onActivityResult
				// re-enables them on a cancelled result.
				btnLoginEmail.setEnabled(false);
				btnLoginEmail.setFocusable(false);
				btnLoginFacebook.setEnabled(false);
				btnLoginFacebook2.setEnabled(false);
				btnLoginFacebook.setFocusable(false);
				btnLoginFacebook2.setFocusable(false);
				openFacebookSession();
			}
			break;
		case R.id.txtLoginPrivacy:
			// The privacy panel replaces the main layout; onBackPressed brings the main layout
			// back.
			privacyLayout.setVisibility(View.VISIBLE);
			privacyLayout.startAnimation(animBottomUp);
			mainLayout.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/** Date of Birth */
	DatePickerDialog.OnDateSetListener fbDate = new DatePickerDialog.OnDateSetListener() {

		// Stores the picked date and formats it as year-month-day without zero padding; Calendar
		// months are zero-based, hence the +1. For example, year 2000, monthOfYear 0, day 5 gives
		// "2000-1-5", which calculateAge parses because its numeric fields accept one digit. An
		// age under 12 shows an error; otherwise the Facebook data is sent on a background thread.
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			data.setBirthday(mCalendar.get(Calendar.YEAR)+"-"+(mCalendar.get(Calendar.MONTH)+1)+"-"+mCalendar.get(Calendar.DAY_OF_MONTH));

			if(Integer.parseInt(calculateAge(mCalendar.get(Calendar.YEAR)+"-"+(mCalendar.get(Calendar.MONTH)+1)+"-"
					+mCalendar.get(Calendar.DAY_OF_MONTH))) < 12) {
				AlertDialogManager.generalAlert(Login.this, null, getResources().getString(R.string.error_age), false);
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendFacebookDataToServer(data);
					}
				}).start();
			}
		}
	};

	/** Date of Birth */
	DatePickerDialog.OnDateSetListener emailDate = new DatePickerDialog.OnDateSetListener() {

		// Same date handling as fbDate, but on success it sends the email sign-up fields with the
		// chosen birth date in slot 3.
		@SuppressWarnings("deprecation")
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			// Final so the background Runnable below can capture it.
			final String emailDOB = mCalendar.get(Calendar.YEAR)+"-"+(mCalendar.get(Calendar.MONTH)+1)+"-"+mCalendar.get(Calendar.DAY_OF_MONTH);
			
			if(Integer.parseInt(calculateAge(mCalendar.get(Calendar.YEAR)+"-"+(mCalendar.get(Calendar.MONTH)+1)+"-"
					+mCalendar.get(Calendar.DAY_OF_MONTH))) < 12) {
				AlertDialogManager.generalAlert(Login.this, null, getResources().getString(R.string.error_age), false);
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String[] params = {
								emailLoginName.getText().toString().trim(),
								emailLoginEmail.getText().toString().trim(),
								emailLoginPassword.getText().toString(),
								emailDOB,
								String.valueOf(emailLoginGender.getSelectedItem())
								};
						
						sendEmailLoginDataToServer(params);
					}
				}).start();
			}
		}
	};

	/**
	 * CALCULATE AGE
	 */
	public String calculateAge(String strDob) {
		// Parses "yyyy-MM-dd", computes whole years with getAge, and returns them as a decimal
		// string. When the string does not parse, SysAge stays null and null is returned.
		int age = 0;
		String SysAge = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(df.parse(strDob));
			age = getAge(cal.get(Calendar.YEAR), // Year
					cal.get(Calendar.MONTH), // Month
					cal.get(Calendar.DAY_OF_MONTH) // Day
					);
			SysAge = String.valueOf(age);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// A birth date after today counts as age 0, which the date listeners refuse.
			SysAge = "0";
		}
		return SysAge;
	}

	/**
	 * Counts the whole years from the given birth date to today; the month is zero-based, like
	 * Calendar.MONTH.
	 */
	public int getAge(int _year, int _month, int _day) {
		GregorianCalendar cal = new GregorianCalendar();

		int y, m, d, a;

		y = cal.get(Calendar.YEAR);
		m = cal.get(Calendar.MONTH);
		d = cal.get(Calendar.DAY_OF_MONTH);
		// Today's fields are read before the same calendar is set to the birth date, so this order
		// must be kept.
		cal.set(_year, _month, _day);
		a = y - cal.get(Calendar.YEAR);
		// Takes one year off when this year's birthday has not yet come. For example, if the years
		// differ by 30 and the month matches, but today is the 10th and the birthday is the 20th,
		// the age is 29.
		if ((m < cal.get(Calendar.MONTH))
				|| ((m == cal.get(Calendar.MONTH)) && (d < cal.get(Calendar.DAY_OF_MONTH)))) {
			--a;
		}
		// A birth date after today gives a negative count and throws. calculateAge catches this
		// and gives age 0.
		if (a < 0) {
			throw new IllegalArgumentException("Age < 0");
		}
		return a;
	}

	/** Facebook Box************************************* */

	private Session.StatusCallback callback = new Session.StatusCallback() {
		// Receives every Facebook session state change, whether from openForRead or from uiHelper,
		// and passes it on.
		@Override
		public void call(Session session, SessionState state,Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/** Called when session changes */
	protected void onSessionStateChange(Session session, SessionState state,Exception exception) {
		// Only an opened session goes on to fetch the profile; every other state is only logged.
		if (state.isOpened()) {
			AppLog.Log(TAG, "Facebook Session Callback: Opened");
			getUserDataFromFacebook();
		} else {
			AppLog.Log(TAG, "Facebook Session Callback: Closed");
		}
	}

	/**
	 * When the active session is not open, opens it for read with the "email" permission. The
	 * result then arrives through onActivityResult and uiHelper to the callback. An already open
	 * session skips straight to the profile fetch.
	 */
	private void openFacebookSession() {
		Session session = Session.getActiveSession();
		if (!session.isOpened()) {
			try {
				AppLog.Log(TAG, "Opening FB Session...");
				Session.OpenRequest openRequest = new Session.OpenRequest(this);
				openRequest.setPermissions(Arrays.asList("email"));
				openRequest.setCallback(callback);
				session.openForRead(openRequest);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			getUserDataFromFacebook();
		}
	}

	/**
	 * On the UI thread, shows the wait dialog, asks for a location only if none is known yet, and
	 * sends the Graph request.
	 */
	private void getUserDataFromFacebook() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialogManager.showProcess(Login.this, getResources().getString(R.string.alert_wait));
				fetchLocation(false);
				sendReqToLoadDataFromFb();
			}
		});
	}

	/**
	 * Asks the Graph API's "/me" for the listed fields, with the picture 250 pixels high. This
	 * local Request.Callback is separate from the session callback field and hands the response to
	 * loadFbImageInThread.
	 */
	private void sendReqToLoadDataFromFb() {
		AppLog.Log(TAG, "Starting sendReqToLoadDataFromFb...");
		final Callback callback = new Callback() {
			@Override
			public void onCompleted(Response response) {
				AppLog.Log(TAG, "Facebook Response ::" + response);
				loadFbImageInThread(response);
			}
		};
		String graphPath = "/me";
		Bundle bundle = new Bundle();
		bundle.putString("fields","id,email,picture.height(250),gender,first_name,last_name,age_range");
		
		Request request = new Request(Session.getActiveSession(), graphPath,bundle, HttpMethod.GET, callback);
		RequestAsyncTask task = Request.executeBatchAsync(request);
		if (task == null) {
			AppLog.Log(TAG, "task is null");
		} else {
			AppLog.Log(TAG, "" + task.getStatus());
		}
	}

	/**
	 * On a background thread, closes the wait dialog and parses the Graph response into data. It
	 * then either opens the birthday dialog (fbDate sends later) or sends the data itself. The
	 * login buttons are re-enabled on every path.
	 */
	private void loadFbImageInThread(final Response response) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AlertDialogManager.closeProcess();
				JSONObject jsonObject;
				try {
					AppLog.Log(TAG, response.toString());
					GraphObject graphObject = response.getGraphObject();
					jsonObject = new JSONObject(graphObject.getInnerJSONObject()
							.toString());
					
					data = JsonParser.parseFacebookUserInfo(jsonObject);

					// The birthday dialog's fbDate listener uses data, which is assigned just
					// above.
					if (Constant.collectDOB) {
						mCalendar = Calendar.getInstance();
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								DatePickerDialog birthdayDialog = new DatePickerDialog(Login.this, fbDate, mCalendar.get(Calendar.YEAR),
									mCalendar.get(Calendar.MONTH),mCalendar.get(Calendar.DAY_OF_MONTH));
								birthdayDialog.setTitle(getResources().getString(R.string.login_birthday));
								birthdayDialog.setCancelable(true);
								birthdayDialog.setCanceledOnTouchOutside(false);
								birthdayDialog.show();
								
								btnLoginEmail.setEnabled(true);
								btnLoginEmail.setFocusable(true);
								btnLoginFacebook.setEnabled(true);
								btnLoginFacebook2.setEnabled(true);
								btnLoginFacebook.setFocusable(true);
								btnLoginFacebook2.setFocusable(true);
							}
						});
					} else {
						// Runs the blocking send on this worker thread before the buttons are
						// re-enabled.
						sendFacebookDataToServer(data);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnLoginEmail.setEnabled(true);
								btnLoginEmail.setFocusable(true);
								btnLoginFacebook.setEnabled(true);
								btnLoginFacebook2.setEnabled(true);
								btnLoginFacebook.setFocusable(true);
								btnLoginFacebook2.setFocusable(true);
							}
						});
					}
				} catch (Exception e) {
					// A failed Graph request carries no graph object: the user is told and may
					// try again.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialogManager.generalAlert(Login.this, null, getResources().getString(R.string.error_server), false);
							btnLoginEmail.setEnabled(true);
							btnLoginEmail.setFocusable(true);
							btnLoginFacebook.setEnabled(true);
							btnLoginFacebook2.setEnabled(true);
							btnLoginFacebook.setFocusable(true);
							btnLoginFacebook2.setFocusable(true);
						}
					});
				}
			}
		}).start();
	}

	private void openEmailLogin() {
		emailLoginLayout.setVisibility(View.VISIBLE);
		emailLoginLayout.startAnimation(animBottomUp);
		mainLayout.setVisibility(View.GONE);
	}

	/**
	 * Must run off the UI thread because it blocks on HTTP. It posts the 17 positional values to
	 * the login URL. On success it saves the profile to preferences and SessionManager and calls
	 * onRegistrationComplete. A null parse result or any exception goes to cancelRegistration with
	 * the generic sign-up error.
	 */
	protected void sendFacebookDataToServer(FacebookData data) {
		AppLog.Log(TAG, "Starting sendFacebookDataToServer...");
		if (!dataSent) {
			dataSent = true;
			AppLog.Log(TAG, "------------>>>>>Send Data<<<<<<<<<<-----------------");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialogManager.showProcess(Login.this, getResources().getString(R.string.alert_creating_profile));
				}
			});

			// A missing birthday or profile picture is sent as an empty string.
			String userBirthday = "";
			if (data.getBirthday() != null) {
				userBirthday = data.getBirthday();
			}

			String userProfilePic = "";
			if (data.getProfilePicture() != null && !data.getProfilePicture().equals("")) {
				userProfilePic = data.getProfilePicture();
			}

			// Positional, so the order must match what getLoginParameter expects. Slot 12 holds
			// the password, which is empty for Facebook and filled by the email sign-up.
			String[] params = { Constant.facebookAuthenticationType, 
					data.getFirstName(),
					data.getLastName(), 
					data.getId(), 
					data.getSex(),
					"" + mLatitude, 
					"" + mLongitude, 
					userBirthday, 
					userProfilePic, 
					regId,
					Constant.DEVICE_TYPE, 
					data.getEmail(), 
					"",
					Constant.USER_TYPE,
					"1.10",
					Build.DEVICE,
					"" + Build.VERSION.SDK_INT
					};

			try {
				Utilities mUtilities = new Utilities();
				List<NameValuePair> loginNameValuePairList = mUtilities.getLoginParameter(params);
				AppLog.Log("LOGIN PARAMS", loginNameValuePairList.toString());

				String response = mUtilities.makeHttpRequest(Constant.login_url, "POST", loginNameValuePairList);
				FacebookData loginData = JsonParser.parseLoginResponse(response);

				AppLog.Log(TAG, "response From Registration :: " + response);

				if (loginData != null) {
					editor.putString("facebookId", data.getId());
					editor.putString("firstName",data.getFirstName());
					editor.putString("lastName", data.getLastName());
					// profileImage_0 takes the picture from the server's response, while
					// SessionManager gets the Facebook picture URL.
					editor.putString("profileImage_0", loginData.getProfilePicture());
					editor.commit();
					mSessionManager.setProFilePicture(data.getProfilePicture());
					mSessionManager.setFacebookId(data.getId());
					onRegistrationComplete();
				} else {
					cancelRegistration(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				cancelRegistration(null);
			}
		}
	}
	
	/**
	 * Blocking counterpart for email sign-up, guarded by dataSent in the same way. param holds
	 * name, email, password, birth date and gender label.
	 */
	protected void sendEmailLoginDataToServer(String[] param) {
		AppLog.Log(TAG, "Starting sendEmailLoginDataToServer...");
		
		if (!dataSent) {
			dataSent = true;
			AppLog.Log(TAG, "------------>>>>>Send Data<<<<<<<<<<-----------------");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialogManager.showProcess(Login.this, getResources().getString(R.string.alert_creating_profile));
				}
			});

			String gender = "0";
			// Maps the spinner label to a code: "Female" gives "2", "Male" gives "1", and anything
			// else, including the "null" string from an empty selection, gives "0".
			if(param[4].equals("Female")) {
				gender = "2";
			} else if(param[4].equals("Male")) {
				gender = "1";
			} else {
				gender = "0";
			}
			
			// Same 17-slot layout as the Facebook request: the name goes in the first-name slot,
			// last name, id and picture are empty, and the email and password fill slots 11 and
			// 12.
			String[] params = { 
					"3", 
					param[0],
					"", 
					"", 
					gender,
					"" + mLatitude, 
					"" + mLongitude, 
					param[3], 
					"", 
					regId,
					Constant.DEVICE_TYPE, 
					param[1], 
					param[2],
					Constant.USER_TYPE,
					"1.10",
					Build.DEVICE,
					"" + Build.VERSION.SDK_INT
					};

			try {
				Utilities mUtilities = new Utilities();
				List<NameValuePair> loginNameValuePairList = mUtilities.getLoginParameter(params);

				String response = mUtilities.makeHttpRequest(Constant.login_url, "POST", loginNameValuePairList);
				FacebookData loginData = JsonParser.parseLoginResponse(response);

				AppLog.Log(TAG, "response From Registration :: " + response);

				if (loginData != null) {
					// The email is saved under the facebookId key, so readers of that key get the
					// email for email users.
					editor.putString("facebookId", param[1]);
					editor.putString("firstName", param[0]);
					editor.putString("lastName", "");
					editor.putString("profileImage_0", loginData.getProfilePicture());
					editor.commit();
					mSessionManager.setProFilePicture(loginData.getProfilePicture());
					mSessionManager.setFacebookId(loginData.getId());
					onRegistrationComplete();
				} else {
					// On rejection the server's errMsg is shown. A response that is not JSON, or
					// that lacks errMsg, throws into the catch below and shows the generic error
					// instead.
					JSONObject jsonObject = new JSONObject(response);
					cancelRegistration(jsonObject.getString("errMsg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				cancelRegistration(null);
			}
		}
	}

	/**
	 * Runs on the UI thread: closes the progress dialog, shows msg or the generic sign-up error,
	 * and then clears dataSent so another attempt can start.
	 */
	private void cancelRegistration(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialogManager.closeProcess();
				if(msg != null) {
					AlertDialogManager.generalAlert(Login.this, null, msg,false);
				} else {
					AlertDialogManager.generalAlert(Login.this, null, getResources().getString(R.string.error_signup),false);
				}
				dataSent = false;
			}
		});
	}

	private void onRegistrationComplete() {
		// The login flag is set on the calling thread, before the UI work is posted.
		mSessionManager.setLogin(true);

		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialogManager.closeProcess();

				editor.putBoolean("isFirstSwipe", true);
				editor.commit();

				// finish() removes this screen, so Back from MainActivity does not return to it.
				Intent intent = new Intent(Login.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Blocking sign-in for an existing email account; it posts 11 positional values to the email
	 * login URL. Rejected credentials clear dataSent and show error_password, and an exception
	 * shows error_random.
	 */
	protected void emailLogin(String[] param) {
		AppLog.Log(TAG, "Starting emailLogin...");
		AppLog.Log(TAG, "------------>>>>>Send Login Data<<<<<<<<<<-----------------");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialogManager.showProcess(Login.this, getResources().getString(R.string.alert_logging_in));
			}
		});

		// The order must match getEmailLoginParameter: the fixed "3", latitude, longitude, regId,
		// device type, email, password, user type, "1.10", device and SDK level.
		String[] params = { 
				"3", 
				"" + mLatitude,
				"" + mLongitude,
				regId,
				Constant.DEVICE_TYPE, 
				param[0], 
				param[1],
				Constant.USER_TYPE,
				"1.10",
				Build.DEVICE,
				"" + Build.VERSION.SDK_INT
				};

		try {
			Utilities mUtilities = new Utilities();
			List<NameValuePair> loginNameValuePairList = mUtilities.getEmailLoginParameter(params);

			String response = mUtilities.makeHttpRequest(Constant.emailLogin_url, "POST", loginNameValuePairList);
			FacebookData loginData = JsonParser.parseEmailLoginResponse(response);

			AppLog.Log(TAG, "Response From Login :: " + response);

			if (loginData != null) {
				editor.putString("facebookId", param[0]);
				editor.putString("firstName", loginData.getFirstName());
				editor.putString("lastName", "");
				editor.putString("profileImage_0", loginData.getProfilePicture());
				editor.commit();
				mSessionManager.setProFilePicture(loginData.getProfilePicture());
				mSessionManager.setFacebookId(loginData.getId());
				onRegistrationComplete();
			} else {
				dataSent = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialogManager.closeProcess();
						AlertDialogManager.generalAlert(Login.this, null, getResources().getString(R.string.error_password),false);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialogManager.closeProcess();
					AlertDialogManager.generalAlert(Login.this, null, getResources().getString(R.string.error_random),false);
				}
			});
		}
	}
	
	/**
	 * Asks for confirmation first. On Yes it shows progress and posts the email from a background
	 * thread, then shows the response's errMsg as the message whatever the server decided. A
	 * network or JSON failure shows the generic server error.
	 */
	protected void forgotPassword(final String email) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(getResources().getString(R.string.confirm_password_reset))
				.setCancelable(false)
				.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						AppLog.Log(TAG, "Starting forgotPassword...");
						AppLog.Log(TAG, "------------>>>>>Send Forgot Password Data<<<<<<<<<<-----------------");

						AlertDialogManager.showProcess(Login.this, getResources().getString(R.string.alert_resetting_password));
						
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Utilities mUtilities = new Utilities();
									List<NameValuePair> loginNameValuePairList = mUtilities.getForgotPasswordParameter(email);
									AppLog.Log("FORGOT PASSWORD PARAMS", loginNameValuePairList.toString());

									String response = mUtilities.makeHttpRequest(Constant.forgotPassword_url, "POST", loginNameValuePairList);

									AppLog.Log(TAG, "Response From Forgot Password :: " + response);
									
									JSONObject jsonObject = new JSONObject(response);
									final String errorMsg = jsonObject.getString("errMsg");
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialogManager.closeProcess();
											AlertDialogManager.generalAlert(Login.this, null, errorMsg,false);
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
									AlertDialogManager.closeProcess();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialogManager.generalAlert(Login.this, null, getResources().getString(R.string.error_server), false);
										}
									});
								}
							}
						}).start();
					}
				}).setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alertDialogBuilder.show();
	}

	@Override
	public void onBackPressed() {
		// Back steps one level at a time: sign-in mode returns to sign-up mode, an open email or
		// privacy panel returns to the main layout, and only then does the activity close.
		if(emailLoginSignInBtn.getVisibility() == View.VISIBLE) {
			emailLoginName.setVisibility(View.VISIBLE);
			emailLoginEmail2.setVisibility(View.VISIBLE);
			emailLoginGender.setVisibility(View.VISIBLE);
			emailLoginPassword2.setVisibility(View.VISIBLE);
			emailLoginSignUpBtn.setVisibility(View.VISIBLE);
			emailLoginAlreadyBtn.setVisibility(View.VISIBLE);
			emailLoginSignInBtn.setVisibility(View.GONE);
			emailLoginForgotBtn.setVisibility(View.GONE);
		} else if(privacyLayout.getVisibility() == View.VISIBLE || emailLoginLayout.getVisibility() == View.VISIBLE) {
			privacyLayout.setVisibility(View.GONE);
			emailLoginLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	/** Facebook */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked, so any cancelled result re-enables the buttons and replaces
		// the active session with a new empty one, giving the next Facebook attempt a fresh start.
		// The result is then forwarded to uiHelper, which completes the Facebook session and
		// drives the callback.
		Session session = Session.getActiveSession();
		AppLog.Log(TAG, "Facebook Result Code: " + resultCode);

		if (session.isOpened()) {
			AppLog.Log(TAG, "Session is open");
		} else {
			AppLog.Log(TAG, "Session is close");
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			btnLoginEmail.setEnabled(true);
			btnLoginEmail.setFocusable(true);
			btnLoginFacebook.setEnabled(true);
			btnLoginFacebook2.setEnabled(true);
			btnLoginFacebook.setFocusable(true);
			btnLoginFacebook2.setFocusable(true);

			session.closeAndClearTokenInformation();
			Session mSession = new Session(this);
			Session.setActiveSession(mSession);
		}
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The Facebook helper saves its own state into the same bundle.
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each lifecycle step is forwarded to uiHelper so the Facebook session tracks this
		// activity.
		uiHelper.onResume();

		checkPlayServices();
		
		LocationManager locationManagerResume = (LocationManager) getSystemService(LOCATION_SERVICE);
		// With the network provider off, the user is warned once, and a fetch is tried only if no
		// fix is known. With it on, every resume forces a fresh fetch.
		boolean netloc_enabled = locationManagerResume.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if (!netloc_enabled) {
			if (!onceWarnLocation) {
				showLocationDisabledAlertToUser();
				onceWarnLocation = true;
				fetchLocation(false);
			}
		} else {
			fetchLocation(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();

		// The location dialog is dismissed here and in onStop and onDestroy so it does not outlive
		// the visible activity.
		if (locationAlert != null) {
			locationAlert.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();

		if (locationAlert != null) {
			locationAlert.dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Activity start/stop reporting is paired with onStop under the enableGA2 flag, which is
		// separate from the enableGA screen hit in initData.
		if(Constant.enableGA2) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (locationAlert != null) {
			locationAlert.dismiss();
		}
		if(Constant.enableGA2) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
	
	/**
	 * Returns true only when Play Services report SUCCESS. A recoverable error shows the
	 * platform's resolution dialog; any other error finishes the activity. Both registerGCM and
	 * onResume call it, so each call handles the error again.
	 */
	public boolean checkPlayServices() {
		boolean isAvailable = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			AppLog.Log(TAG, "Google Play Services not found!!!!!");
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
				PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			isAvailable = false;
		}
		return isAvailable;
	}

	/**
	 * Registers with GCM off the main thread and stores the id. On an IOException the id is only
	 * logged, and regId keeps the value it had.
	 */
	private class GCMRegistration extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(Login.this);
				}
				// Written on the background thread and read later when the login parameters are
				// built.
				regId = gcm.register(SENDER_ID);

				AppLog.Log(TAG,"GCMRegistration doInBackground Device registered, registration ID = " + regId);
				storeRegistrationId(Login.this, regId);

			} catch (IOException ex) {
				AppLog.Log(TAG, "GCMRegistration Error: " + ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	// REGISTER IN BACKGROUND
	private void registerInBackground() {
		new GCMRegistration().execute();
	}

	// GET APP VERSION
	public static int getAppVersion(Context context) {
		// Returns the package's versionCode. The lookup is for this app's own package, and a
		// NameNotFoundException is rethrown unchecked.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	// LOCATION UPDATE
	private void fetchLocation(Boolean force) {
		// Starts a lookup when either coordinate is still 0.0, or always when force is true; the
		// result arrives in mLocationResult.
		if (mLatitude == 0.0 || mLongitude == 0.0 || force) {
			AppLog.Log(TAG,"mLatitude or mLongitude was 0. Now attempt to re-fetch the location...");

			LocationFinder newLocationFinder = new LocationFinder();
			newLocationFinder.getLocation(Login.this, mLocationResult);
		}
	}

	LocationFinder.LocationResult mLocationResult = new LocationResult() {

		@Override
		public void gotLocation(final double latitude, final double longitude) {
			AppLog.Log(TAG,"Re-fetched Location -> Lat:"+ String.valueOf(latitude) 
					+ ", Long:" + String.valueOf(longitude));
			if (latitude == 0.0 || longitude == 0.0) {
				AppLog.Log(TAG, "Got Location FAIL -> Lat or Long was 0");
			} else {
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLatitude = latitude;
						mLongitude = longitude;
						AppLog.Log(TAG,	"Got Location SUCCESS -> Lat and Long set to global variables.");
						
						Geocoder gc = new Geocoder(Login.this);
						try {
							String countryCode = gc.getFromLocation(
									mLatitude, mLongitude, 1).get(0).getCountryCode();
							AppLog.Log(TAG, 
									Currency.getInstance(new Locale("", countryCode)).getSymbol());
							mSessionManager.setCurrencyUnit(Currency.getInstance(
									new Locale("", countryCode)).getSymbol());
							
							if (countryCode.equals("GB") || countryCode.equals("US")) {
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
			}
		}
	};

	/**
	 * Ask the user to open the location settings when the network location
	 * provider is disabled.
	 */
	private void showLocationDisabledAlertToUser() {
		// The dialog is stored in locationAlert so the lifecycle methods can dismiss it. OK opens
		// the system location settings, and Cancel just closes it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(getResources().getString(R.string.alert_location_disabled))
				.setCancelable(false)
				.setPositiveButton(R.string.okay,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								Intent callLocationSettingIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callLocationSettingIntent);
							}
						});
		alertDialogBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		locationAlert = alertDialogBuilder.create();
		locationAlert.show();
	}
	
	private void hideKeyboard() {
		// Uses the focused view's window token; when nothing has focus, nothing happens.
		View view = this.getCurrentFocus();
	    if (view != null) {
	        final InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
}
