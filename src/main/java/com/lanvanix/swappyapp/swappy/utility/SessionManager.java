/*
 * Maps the app's private SharedPreferences file onto typed getters and setters for session state:
 * login flag, token, profile and matched ids, distance and currency settings, and free-form keyed
 * messages. Every setter writes through the one shared editor and commits synchronously, so the
 * value is stored before the call returns. Getters supply a default when a key is absent.
 * logoutUser wipes every key in the file at once.
 */
package com.lanvanix.swappyapp.swappy.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SessionManager {
	// Shared Preferences
	private SharedPreferences pref;
	// Editor for Shared preferences
	private SharedPreferences.Editor editor;
	// Context
	private Context _context;
	public static final String USER_TOKEN = "userToken";
	public static final String PROFILE_PIC_URL = "prifilePickurl";
	public static final String FACEBOOK_ID = "facebookid";
	private static final String IMAGEINDEXForLIKEDISLIKE = "ImagelikeDIslike";
	private static final String MATCHED_OWNER_ID = "matchedOwnerId";
	private static final String RADIUS = "radious";
	private static final String MATCHED_ITEM_ID = "matchedItemId";
	private static final String INVITEACTIONSUCESS = "inviteactionsucess";
	private static final String IS_FIRSTSCREEN = "is_firstscreen";
	private static final String LASRUPDATEDATA = "lastupdatedate";
	private static final String LIKE_NOTIFY = "like_notify";
	// Shared pref mode
	private int PRIVATE_MODE = Context.MODE_PRIVATE;
	// Sharedpref file name
	private static final String PREF_NAME = "SwappyApp";
	private static final String IS_LOGIN = "IsLoggedIn";
	private static final String TAG = "SessionManager";
	/**
	 * Static, so it is shared by all instances; logoutUser resets it to true, and nothing else
	 * here reads it.
	 */
	public static boolean flag = true;
	private static final String isFindCalledGetMatched = "isFindCalledGetMatched";

	// Constructor
	public SessionManager(Context context) {
		this._context = context;
		// All instances open the same file by this name, so they see each other's committed
		// values.
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// One editor is reused by every setter, and each put is followed by its own commit.
		editor = pref.edit();
	}

	/**
	 * The caller's name becomes the key itself, so it could overwrite a fixed key such as
	 * "userToken"; getLastMessage returns null for a name never stored.
	 */
	public void setLastMessage(String name, String from) {
		editor.putString(name, from);
		editor.commit();
	}

	public String getLastMessage(String name) {

		return pref.getString(name, null);
	}

	public void setLikeNotifyPref(int value) {
		editor.putInt(LIKE_NOTIFY, value);
		editor.commit();
	}

	/**
	 * Defaults to 1 when never set.
	 */
	public int getLikeNotifyPref() {

		return pref.getInt(LIKE_NOTIFY, 1);
	}

	public void setDistance(int value) {
		editor.putInt(RADIUS, value);
		editor.commit();
	}

	/**
	 * Returns 0 until setDistance has stored a radius.
	 */
	public int getDistance() {

		return pref.getInt(RADIUS, 0);
	}

	public void setDistanceUnit(String value) {
		editor.putString("distance_unit", value);
		editor.commit();
	}

	/**
	 * Defaults to "km", and getCurrencyUnit defaults to "$".
	 */
	public String getDistanceUnit() {

		return pref.getString("distance_unit", "km");
	}

	public void setCurrencyUnit(String value) {
		editor.putString("currency_unit", value);
		editor.commit();
	}

	public String getCurrencyUnit() {

		return pref.getString("currency_unit", "$");
	}

	public void setLastUpdate(String value) {
		editor.putString(LASRUPDATEDATA, value);
		editor.commit();
	}

	/**
	 * Null until setLastUpdate has run, so callers must check for that.
	 */
	public String getLastUpdatedTime() {

		return pref.getString(LASRUPDATEDATA, null);
	}

	public void setImageIndexForLikeDislike(int value) {
		editor.putInt(IMAGEINDEXForLIKEDISLIKE, value);
		editor.commit();
	}

	public int getImageIndexForLikeDislike() {

		return pref.getInt(IMAGEINDEXForLIKEDISLIKE, 0);
	}

	public void setInviteActionSuccess(boolean flag) {
		editor.putBoolean(INVITEACTIONSUCESS, flag);
		editor.commit();
	}

	public boolean getInviteActionSuccess() {

		return pref.getBoolean(INVITEACTIONSUCESS, false);
	}

	public void setFirstScreen(boolean flag) {
		editor.putBoolean(IS_FIRSTSCREEN, flag);
		editor.commit();
	}

	public boolean isFirstScreen() {

		return pref.getBoolean(IS_FIRSTSCREEN, false);
	}

	public void setProFilePicture(String url) {
		editor.putString(PROFILE_PIC_URL, url);
		editor.commit();
	}

	public void setFacebookId(String url) {
		editor.putString(FACEBOOK_ID, url);
		editor.commit();
	}

	public void setMatchedOwnerId(String url) {
		editor.putString(MATCHED_OWNER_ID, url);
		editor.commit();
	}

	public void setMatchedItemId(String url) {
		editor.putString(MATCHED_ITEM_ID, url);
		editor.commit();
	}

	/**
	 * These id and token getters return an empty string rather than null when the key is missing.
	 */
	public String getFacebookId() {
		return pref.getString(FACEBOOK_ID, "");

	}

	public String getMatchedOwnerId() {
		return pref.getString(MATCHED_OWNER_ID, "");

	}

	public String getMatchedItemId() {
		return pref.getString(MATCHED_ITEM_ID, "");

	}

	public String getUserToken() {
		return pref.getString(USER_TOKEN, "");
	}
    
	 /**
     * Clear session details
     * */
    public void logoutUser(){
    	// The static flag is reset before the wipe, so it is true again even if the commit fails.
    	flag=true;
        Log.i(TAG, " logoutUser..........");
        // Clearing all data from Shared Preferences
        editor.clear();
        // After clearing, every getter falls back to its default, for example false from
        // isLoggedIn and "km" from getDistanceUnit, and keyed messages are removed too.
        editor.commit();
    }
	
	/**
	 * Stores the login state that isLoggedIn reads; Login sets it once a sign-up or sign-in is
	 * accepted.
	 */
	public void setLogin(boolean isLoggedIn) {
		editor.putBoolean(IS_LOGIN, isLoggedIn);
		editor.commit();
	}

	/**
	 * Quick check for login **
	 **/
	// Get Login State
	public boolean isLoggedIn() {
		// False until setLogin(true) has been committed, and false again after logoutUser.
		return pref.getBoolean(IS_LOGIN, false);
	}
	
	
}
