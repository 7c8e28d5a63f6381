/*
 * Holds the app's shared settings: mutable feature flags, preference and intent key names, request
 * parameter keys, display defaults and limits, and the web service endpoint URLs. Each endpoint is
 * built by string concatenation when the class is first initialised, starting from urlPath.
 * urlPath is read once from the swappy.server system property, with a built-in default. The URL
 * constants are final and are computed at that moment, so later changes to the property or to the
 * non-final hostUrl do not reach them.
 */
package com.lanvanix.swappyapp.swappy.utility;

public class Constant {

    /**
     * These flags are public, static and non-final, so any code can change them at run time.
     * AppLog.isDebug copies enableLogs when AppLog is initialised, so flipping it afterwards does
     * not change logging.
     */
    public static boolean enableLogs = false;
    public static boolean enableGA = true;
    public static boolean enableGA2 = false;

    /**
     * Request method.
     */

    public static final String methodName = "POST";

    /**
     * Parameters for the GCM purposes.
     */

    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String DEVICE_TYPE = "2";

    /**
     * Parameters for the preferences purposes.
     */

    // Shared preferences names
    public static final String PREF_VIRGIN = "isFirstTime";
    /**
     * Readers and writers of an entry must share the same constant, since any other spelling names
     * a different entry.
     */
    public static final String PREF_FIRST_NAME = "firstName";
    public static final String PREF_LAST_NAME = "lastName";
    public static final String PREF_CURRENCY = "currency_unit";
    public static final String PREF_DISTANCE = "distance_unit";
    public static final String PREF_USER_STATUS = "userStatus";
    public static final String PREF_USER_ABOUT = "userAbout";
    public static final String PREF_USER_AGE = "userAge";
    public static final String PREF_SELECTED_ITEM_ID = "selectedItemId";
    public static final String PREF_ITEM_NAME_ = "itemName_";
    public static final String PREF_ITEM_IMAGE_ = "itemImage_";
    public static final String PREF_ITEM_LOW_PRICE_ = "itemLowPrice_";
    public static final String PREF_ITEM_HIGH_PRICE_ = "itemHighPrice_";
    public static final String PREF_ITEM_DESCRIPTION_ = "itemDescription_";
    public static final String PREF_PROFILE_IMAGE_ = "profileImage_";
    public static final String PREF_SWIPE_VIRGIN = "isFirstSwipe";

    /**
     * Request parameters.
     */

    // The "swappy.server" setting points the app at another server, such as the stand-in.
    private static String urlPath=System.getProperty("swappy.server", "http://203.0.113.10/swappy/servercode/ws/");

    /**
     * Non-final like the other plain static Strings here, so it can be reassigned, and only code
     * that reads it after the change sees the new value.
     */
    public static String USER_TYPE = "1";
    /**
     * urlPath must stay declared above this line, because static fields initialise in text order
     * and moving it below would make hostUrl start with the text null. The base value must end
     * with a slash, since the parts are joined directly: a base of B/ gives B/process.php/, and
     * login_url becomes B/process.php/login.
     */
    public static String hostUrl = urlPath + "process.php/";
    public static final String facebookAuthenticationType = "1";

    // Request parameters keys & ids.
    public static final String KEY_EMAIL = "ent_email";
    /**
     * Each value is sent as-is as a field name, so changing one changes what the server receives.
     */
    public static final String KEY_PASSWORD = "ent_password";
    public static final String KEY_FB_ID = "ent_fbid";
    public static final String KEY_FACEBOOK_ID = "ent_user_fbid";
    public static final String KEY_DEVICE_TYPE = " ent_device_type";
    public static final String KEY_PUSH_TOKEN = "ent_push_token";
    public static final String KEY_FIRST_NAME = "ent_first_name";
    public static final String KEY_LAST_NAME = "ent_last_name";
    public static final String KEY_BIRTHDAY = "ent_dob";
    public static final String KEY_SEX = "ent_sex";
    public static final String KEY_COUNTRY = "ent_country";
    public static final String KEY_PROFILE = " ent_profile_pic";
    public static final String KEY_USER_ACTION = "ent_user_action";
    public static final String KEY_INVITEE_ITEM_ID = "ent_invitee_item_id";
    public static final String KEY_USER_TYPE = "ent_user_type";
    public static final String KEY_POSTCODE = "ent_postcode";
    public static final String KEY_STATUS = "ent_status";
    public static final String KEY_CURRENT_LATITUDE = "ent_curr_lat";
    public static final String KEY_CURRENT_LONGITUDE = "ent_curr_long";
    public static final String KEY_CHAT_RECEIVER_ID = "ent_user_recever_fbid";
    public static final String KEY_CHAT_RECEIVER_ITEM_ID = "ent_receiver_item_id";
    public static final String KEY_CHAT_SENDER_ITEM_ID = "ent_sender_item_id";
    public static final String KEY_CHAT_MESSAGE = "ent_message";
    public static final String KEY_LOGIN_TYPE = "ent_auth_type";
    public static final String KEY_APP_VERSION = "ent_app_version";
    public static final String KEY_DEVICE_VERSION = "ent_device_version";
    public static final String KEY_OS_VERSION = "ent_os_version";
    public static final String KEY_ITEM_ID = "ent_item_id";
    public static final String KEY_ITEM_NAME = "ent_item_name";
    public static final String KEY_ITEM_LOW_PRICE = "ent_item_low_price";
    public static final String KEY_ITEM_HIGH_PRICE = "ent_item_high_price";
    public static final String KEY_ITEM_DESCRIPTION = "ent_item_description";
    public static final String KEY_ITEM_IMAGE = "ent_item_image";
    public static final String KEY_IMAGE_ID = "ent_image_id";
    public static final String KEY_IMAGE_INDEX_ID = "ent_index_id";
    public static final String KEY_NEW_IMAGE_ID = "ent_new_image_id";
    public static final String KEY_NEW_INDEX_ID = "ent_new_prf_index_id";
    public static final String KEY_USER_IMAGE = "ent_userimage";
    public static final String KEY_PREF_LIKE_NOTIFY = "ent_pref_like_notify";
    public static final String KEY_PREF_RADIUS = "ent_pref_radius";

    //Intent Data
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Keys for Intent extras, where the code that puts a value and the code that reads it must use
     * the same constant.
     */
    public static final String USER_ITEM_ID = "userItemId";
    public static final String MATCHED_ITEM_NAME = "matchedItemName";
    public static final String MATCHED_OWNER_NAME = "matchedOwnerName";
    public static final String MATCHED_ITEM_ID = "matchedItemId";
    public static final String MATCHED_OWNER_ID = "matchedOwnerId";
    public static final String CHECK_FOR_PUSH_OR_NOT = "check_for_push";
    public static final String ERR_NUMBER = "errNum";
    public static final String ERR_FLAG = "errFlag";
    public static final String ERR_MESSAGE = "errMsg";
    public static final String FACEBOOK_ID = "facebookId";
    public static final int MESSAGE_CHAR_LIMIT = 450;
    public static final String DEFAULT_CURRENCY = "$";
    public static final String DEFAULT_DISTANCE = "km";
    /**
     * Miles per kilometre, so multiplying a kilometre distance by it gives miles: 10 km ×
     * 0.621371192 = 6.21371192, about 6.21 mi. Dividing by it goes back to kilometres.
     */
    public static final double KM_TO_MI = 0.621371192;
    /**
     * KM holds the same text as DEFAULT_DISTANCE, so the two are equal by value when compared with
     * equals.
     */
    public static final String KM = "km";
    public static final String MI = "mi";
    public static final int MAX_PRICE = 1000;
    public static final int ITEM_IMAGES_LIMIT = 6;
    public static final int PROFILE_IMAGES_LIMIT = 6;
    public static final String START_MAIN_ACTIVITY_WITH_OPEN_MENU = "startMainWithOpenRightMenu";

    // Url End Points.
    public static final String login_url = hostUrl + "login";
    public static final String emailLogin_url = hostUrl + "emailLogin";
    public static final String forgotPassword_url = hostUrl + "forgotPassword";
    public static final String checkVersion_url = hostUrl + "checkVersion";
    public static final String getProfile_url = hostUrl + "getProfile";
    public static final String findMatches_url = hostUrl + "findMatches";
    public static final String getItem_url = hostUrl + "getItem";
    /**
     * The constant name and the path differ here, since this URL ends in getItemMatches;
     * updateStatus_url likewise ends in update_status.
     */
    public static final String getItemLikedMatches_url = hostUrl + "getItemMatches";
    public static final String updateLastActive_url = hostUrl +"updateLastActiveTimeDate";
    public static final String updateLocation_url = hostUrl+ "updateLocation";
    public static final String getManualLocation_url = hostUrl + "getManualLocation";
    public static final String inviteAction_url = hostUrl + "inviteAction";
    public static final String updateUserPreferences_url = hostUrl + "updateUserPreferences";
    public static final String logout_url = hostUrl + "logout";
    public static final String deleteUserAccount_url = hostUrl +"deleteAccount";
    public static final String sendMessage_url = hostUrl +"sendMessage";
    public static final String blockUser_url = hostUrl +"blockUser";
    public static final String reportUser_url = hostUrl +"reportUser";
    public static final String getUserPreferences_url = hostUrl + "getUserPreferences";
    public static final String getProfilePic_url = hostUrl + "getProfilePic";
    public static final String uploadProfilePic_url = hostUrl + "uploadProfilePic";
    public static final String deleteProfilePic_url = hostUrl + "deleteProfilePic";
    public static final String changeProfilePic_url = hostUrl + "changeProfilePic";
    public static final String updateStatus_url = hostUrl + "update_status";
    /**
     * Built from urlPath rather than hostUrl, so image links skip the process.php/ part: a base of
     * B/ gives B/pics/.
     */
    public static final String imageHost_url = urlPath + "pics/";
    public static final String testNotification_url = hostUrl +"testAndroidPush";

    public static final String getItems_url = hostUrl + "getItems";
    public static final String createNewItemId_url = hostUrl + "newItemId";
    public static final String updateItem_url = hostUrl + "updateItem";
    public static final String deleteItem_url = hostUrl +"deleteItem";
    public static final String getItemPics_url = hostUrl +"getItemPics";
    public static final String uploadItemPic_url = hostUrl + "uploadItemPic";
    public static final String deleteItemPic_url = hostUrl + "deleteItemPic";
    public static final String changeItemPic_url = hostUrl + "changeItemPic";

    /**
     * Mutable global flags that stay false until some code sets them. Every reader in the process
     * shares them, and nothing here resets them.
     */
    public static boolean collectDOB = false;
    public static boolean swipeSystem = false;
    public static boolean isMatchedFound = false;

    /**
     * Non-final key texts, so reassigning one changes it for every later reader; a sender and
     * receiver of the same value stay in step only while both read this field.
     */
    public static  String isFromChatScreen = "isfromChatScreen";
    public static  String isLocationNeeded = "isLocationNeeded";

    /**
     * Like and dislike values are strings, so compare them with equals rather than ==. With these
     * defaults, 1 is the like value and 2 the dislike value.
     */
    public static String isLiked = "1";
    public static String isDisliked = "2";

}
