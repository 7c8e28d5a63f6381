/*
 * Turns server response text, or an already parsed Facebook profile object, into the app's models.
 * Each method parses the text into a JSONObject and copies keys across. A get* read throws
 * JSONException when its key is missing, while an opt* read falls back to "" or 0. The list
 * parsers walk an optional array and return an empty list when it is absent. Callers must handle
 * JSONException, which is also thrown for text that is not a JSON object.
 */
package com.lanvanix.swappyapp.swappy.utility;

import com.lanvanix.swappyapp.swappy.model.FacebookData;
import com.lanvanix.swappyapp.swappy.model.ImageModel;
import com.lanvanix.swappyapp.swappy.model.ItemListModel;
import com.lanvanix.swappyapp.swappy.model.PreferenceModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's JSON answers and the Facebook profile.
 */
public class JsonParser {

	/**
	 * The "/me" profile; the gender becomes the sign-up code, "1" male, "2" female, else "0".
	 */
	public static FacebookData parseFacebookUserInfo(JSONObject json) throws JSONException {
		FacebookData data = new FacebookData();
		// Only the id is required, so a missing id throws; the optString fields below become ""
		// when absent.
		data.setId(json.getString("id"));
		data.setFirstName(json.optString("first_name"));
		data.setLastName(json.optString("last_name"));
		data.setEmail(json.optString("email"));
		String gender = json.optString("gender");
		// The comparison is case-sensitive: "male" gives "1", "Male" gives "0", and an absent
		// gender reads as "", which also gives "0".
		data.setSex(gender.equals("male") ? "1" : gender.equals("female") ? "2" : "0");
		JSONObject picture = json.optJSONObject("picture");
		// Both nesting levels, picture and picture.data, must exist. If either is missing,
		// profilePicture stays null rather than "".
		if (picture != null && picture.optJSONObject("data") != null) {
			data.setProfilePicture(picture.getJSONObject("data").optString("url"));
		}
		return data;
	}

	/**
	 * The signed-up user, or null when the server refused.
	 */
	public static FacebookData parseLoginResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		// The error-flag key is required, so its absence throws. Any nonzero value, such as 1,
		// returns null instead of a user.
		if (json.getInt(Constant.ERR_FLAG) != 0) {
			return null;
		}
		FacebookData data = new FacebookData();
		// Only id, first name and picture are read; email, sex and the other fields stay null.
		data.setId(json.getString("userId"));
		data.setFirstName(json.optString("firstName"));
		data.setProfilePicture(json.optString("profilePic"));
		return data;
	}

	/**
	 * The signed-in user, or null for a wrong email or password.
	 */
	public static FacebookData parseEmailLoginResponse(String response) throws JSONException {
		// Email sign-in replies share the sign-up shape, so the same error check and fields apply.
		return parseLoginResponse(response);
	}

	public static ArrayList<ItemListModel> parseItemListResponse(String response) throws JSONException {
		ArrayList<ItemListModel> items = new ArrayList<ItemListModel>();
		JSONArray array = new JSONObject(response).optJSONArray("items");
		// Checking for null inside the loop condition makes a reply without "items" yield an empty
		// list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			ItemListModel item = new ItemListModel();
			// itemId, itemName, both prices and itemDesc are required. One missing key in any
			// element throws and loses the whole list; only itemPic defaults to "".
			item.setItemId(json.getInt("itemId"));
			item.setItemName(json.getString("itemName"));
			// Prices are kept as the server's strings, not parsed into numbers.
			item.setItemLowPrice(json.getString("itemLowPrice"));
			item.setItemHighPrice(json.getString("itemHighPrice"));
			item.setItemDescription(json.getString("itemDesc"));
			item.setItemImageUrl(json.optString("itemPic"));
			items.add(item);
		}
		return items;
	}

	public static ArrayList<ImageModel> parseProfileImageData(String response) throws JSONException {
		return parseImages(response);
	}

	public static ArrayList<ImageModel> parseItemImageData(String response) throws JSONException {
		return parseImages(response);
	}

	/**
	 * Profile and item pictures arrive in the same "images" array shape, so both public methods
	 * delegate here.
	 */
	private static ArrayList<ImageModel> parseImages(String response) throws JSONException {
		ArrayList<ImageModel> images = new ArrayList<ImageModel>();
		JSONArray array = new JSONObject(response).optJSONArray("images");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			ImageModel image = new ImageModel();
			image.setImageId(json.getInt("imageId"));
			// The JSON "index" value becomes the image's index id; all three keys in each element
			// are required.
			image.setIndexId(json.getInt("index"));
			image.setImageUrl(json.getString("url"));
			images.add(image);
		}
		return images;
	}

	public static String parseDeleteItemResponse(String response) throws JSONException {
		// Only the message text is returned, and a reply without that key throws.
		return new JSONObject(response).getString(Constant.ERR_MESSAGE);
	}

	public static PreferenceModel parseUserPreferenceResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		PreferenceModel preference = new PreferenceModel();
		// The error flag is required, while radius and likeNotify fall back to 0 when absent.
		preference.setErrFlag(json.getInt(Constant.ERR_FLAG));
		preference.setPrefRadius(json.optInt("radius"));
		preference.setPrefLikeNotify(json.optInt("likeNotify"));
		return preference;
	}
}
