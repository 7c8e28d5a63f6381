/*
 * makeHttpRequest sends one form-encoded request and returns the body as text. The parameter
 * builders produce the lists it sends, each value paired by position with a key. The picture,
 * file, size, time and device-id helpers share no state with the requests or with each other.
 */
package com.lanvanix.swappyapp.swappy.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Environment;
import android.provider.Settings;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Server requests and their parameters, and picture and file helpers. Each request builder maps
 * the values of its array, in order, to the Constant.KEY_* names the server reads.
 */
public class Utilities {

	/**
	 * This prefixes the labels passed to AppLog.handleException.
	 */
	private static final String TAG = "Utilities";

	/**
	 * Posts the parameters form-encoded and returns the response body, or null when the server
	 * cannot be reached.
	 */
	public String makeHttpRequest(String url, String method, List<NameValuePair> params) {
		// The connection is declared outside the try so the finally block can disconnect it after
		// success or failure.
		HttpURLConnection connection = null;
		try {
			// The body is built before connecting. For example, pairs (a, "x y") and (b, null)
			// become "a=x+y&b=", because URLEncoder turns a space into '+' and a null value leaves
			// an empty value.
			StringBuilder body = new StringBuilder();
			for (NameValuePair pair : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
				if (pair.getValue() != null) {
					body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			// The method string is passed through as given, and the body is written for every
			// request.
			connection.setRequestMethod(method);
			// Timeouts are 15 s to connect and 30 s per read. Exceeding one throws
			// SocketTimeoutException, an IOException, so the call returns null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// A status of 400 or above reads the error stream, so for example a 404 returns the
			// server's error body as text instead of throwing.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			// The body is decoded as UTF-8 whatever charset the response declares.
			return new String(readAll(in), "UTF-8");
		} catch (IOException e) {
			// Every IOException, whether from encoding, connecting, writing or reading, is logged
			// with the url, and the method returns null. Callers must check for null before
			// parsing.
			AppLog.handleException(TAG + " makeHttpRequest " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * This is package-private and static so Utility.download can reuse it. It reads 8 KB chunks
	 * until end of stream and then closes the stream.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			// Only the count just read is copied, so a short final chunk adds no stale bytes from
			// the previous pass.
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * keys[i] is paired with values[i], and the key count sets the list length. Fewer values than
	 * keys throws ArrayIndexOutOfBoundsException, and extra values are ignored.
	 */
	private List<NameValuePair> params(String[] values, String... keys) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (int i = 0; i < keys.length; i++) {
			list.add(new BasicNameValuePair(keys[i], values[i]));
		}
		return list;
	}

	public List<NameValuePair> getCheckVersionParameter(String[] values) {
		return params(values, Constant.KEY_DEVICE_TYPE, Constant.KEY_APP_VERSION);
	}

	public List<NameValuePair> getLoginParameter(String[] values) {
		// Seventeen values are needed in exactly this order; the latitude, for example, goes at
		// index 5.
		return params(values, Constant.KEY_LOGIN_TYPE, Constant.KEY_FIRST_NAME,
				Constant.KEY_LAST_NAME, Constant.KEY_FB_ID, Constant.KEY_SEX,
				Constant.KEY_CURRENT_LATITUDE, Constant.KEY_CURRENT_LONGITUDE,
				Constant.KEY_BIRTHDAY, Constant.KEY_PROFILE, Constant.KEY_PUSH_TOKEN,
				Constant.KEY_DEVICE_TYPE, Constant.KEY_EMAIL, Constant.KEY_PASSWORD,
				Constant.KEY_USER_TYPE, Constant.KEY_APP_VERSION, Constant.KEY_DEVICE_VERSION,
				Constant.KEY_OS_VERSION);
	}

	public List<NameValuePair> getEmailLoginParameter(String[] values) {
		// Eleven values are needed. The keys are shared with the login list but positions differ,
		// with the latitude at index 1 here.
		return params(values, Constant.KEY_LOGIN_TYPE, Constant.KEY_CURRENT_LATITUDE,
				Constant.KEY_CURRENT_LONGITUDE, Constant.KEY_PUSH_TOKEN, Constant.KEY_DEVICE_TYPE,
				Constant.KEY_EMAIL, Constant.KEY_PASSWORD, Constant.KEY_USER_TYPE,
				Constant.KEY_APP_VERSION, Constant.KEY_DEVICE_VERSION, Constant.KEY_OS_VERSION);
	}

	public List<NameValuePair> getForgotPasswordParameter(String email) {
		// This is the only builder that takes a single string; it wraps that string in a
		// one-element array.
		return params(new String[] { email }, Constant.KEY_EMAIL);
	}

	public List<NameValuePair> getUpdateLastActiveParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID);
	}

	public List<NameValuePair> getUpdateLocationParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID, Constant.KEY_CURRENT_LATITUDE,
				Constant.KEY_CURRENT_LONGITUDE);
	}

	public List<NameValuePair> getTestNotificationReq(String[] values) {
		return params(values, Constant.KEY_PUSH_TOKEN, Constant.KEY_CHAT_MESSAGE);
	}

	public List<NameValuePair> getItemLikedMatchesParameter(String[] values) {
		return params(values, Constant.KEY_ITEM_ID);
	}

	public List<NameValuePair> getFindMatchesParameter(String[] values) {
		return params(values, Constant.KEY_ITEM_ID, Constant.KEY_FACEBOOK_ID);
	}

	public List<NameValuePair> getInviteActionParameter(String[] values) {
		return params(values, Constant.KEY_ITEM_ID, Constant.KEY_INVITEE_ITEM_ID,
				Constant.KEY_USER_ACTION);
	}

	public List<NameValuePair> getItemsParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID);
	}

	public List<NameValuePair> getItemParameter(String[] values) {
		return params(values, Constant.KEY_ITEM_ID);
	}

	public List<NameValuePair> getCreateNewItemParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID);
	}

	public List<NameValuePair> getUpdateItemParameter(String[] values) {
		// Six values are needed, starting with the item id and then the Facebook id.
		return params(values, Constant.KEY_ITEM_ID, Constant.KEY_FACEBOOK_ID,
				Constant.KEY_ITEM_NAME, Constant.KEY_ITEM_DESCRIPTION,
				Constant.KEY_ITEM_LOW_PRICE, Constant.KEY_ITEM_HIGH_PRICE);
	}

	public List<NameValuePair> getUploadItemPicParameter(String[] values) {
		// The third value is the image itself, sent as a form value and URL-encoded with the rest
		// of the body.
		return params(values, Constant.KEY_ITEM_ID, Constant.KEY_IMAGE_INDEX_ID,
				Constant.KEY_ITEM_IMAGE);
	}

	public List<NameValuePair> getChangeItemPicParameter(String[] values) {
		return params(values, Constant.KEY_ITEM_ID, Constant.KEY_IMAGE_INDEX_ID,
				Constant.KEY_NEW_IMAGE_ID);
	}

	public List<NameValuePair> getDeleteItemPicParameter(String[] values) {
		return params(values, Constant.KEY_ITEM_ID, Constant.KEY_IMAGE_ID);
	}

	public List<NameValuePair> getProfileParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID);
	}

	public List<NameValuePair> getUploadProfilePicParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID, Constant.KEY_IMAGE_INDEX_ID,
				Constant.KEY_USER_IMAGE);
	}

	public List<NameValuePair> getChangeProfilePicParameter(String[] values) {
		// Unlike the item version, the second key here is KEY_NEW_INDEX_ID, so index values must
		// go under this key.
		return params(values, Constant.KEY_FACEBOOK_ID, Constant.KEY_NEW_INDEX_ID,
				Constant.KEY_NEW_IMAGE_ID);
	}

	public List<NameValuePair> getDeleteProfilePicParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID, Constant.KEY_IMAGE_ID);
	}

	public List<NameValuePair> getMatchedItemParameter(String[] values) {
		return params(values, Constant.KEY_ITEM_ID, Constant.KEY_FACEBOOK_ID);
	}

	public List<NameValuePair> getReportUserParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID, Constant.KEY_ITEM_ID);
	}

	public List<NameValuePair> getBlockUserParameter(String[] values) {
		// KEY_FACEBOOK_ID and KEY_FB_ID are different keys, so the two ids must be given in this
		// order.
		return params(values, Constant.KEY_FACEBOOK_ID, Constant.KEY_ITEM_ID, Constant.KEY_FB_ID);
	}

	public List<NameValuePair> getSendMessageReq(String[] values) {
		// Five values are needed: the sender's Facebook id, the receiver id, the text, then the
		// sender's and the receiver's item ids.
		return params(values, Constant.KEY_FACEBOOK_ID, Constant.KEY_CHAT_RECEIVER_ID,
				Constant.KEY_CHAT_MESSAGE, Constant.KEY_CHAT_SENDER_ITEM_ID,
				Constant.KEY_CHAT_RECEIVER_ITEM_ID);
	}

	public List<NameValuePair> getUserPreferenceParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID);
	}

	public List<NameValuePair> getUpdateUserPreferenceParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID, Constant.KEY_PREF_RADIUS,
				Constant.KEY_PREF_LIKE_NOTIFY);
	}

	public List<NameValuePair> getManualLocationParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID, Constant.KEY_COUNTRY, Constant.KEY_POSTCODE);
	}

	public List<NameValuePair> getDeleteUserAccountParameter(String[] values) {
		return params(values, Constant.KEY_FACEBOOK_ID);
	}

	/**
	 * The bitmap scaled to size and cut to a circle; null for a null bitmap.
	 */
	public Bitmap createCircleImageView(Bitmap bitmap, float size) {
		if (bitmap == null) {
			return null;
		}
		// The size is truncated to an int and held to at least 1, so the bitmap is never 0 wide:
		// 120.7 gives 120, and 0.4 gives 1.
		int side = Math.max(1, (int) size);
		// Sources that are not square are stretched to a square, so their aspect ratio is not
		// kept.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, side, side, true);
		Bitmap circle = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// Only the circle is painted. A fresh ARGB_8888 bitmap starts transparent, so the corners
		// outside the circle stay clear.
		new Canvas(circle).drawCircle(side / 2f, side / 2f, side / 2f, paint);
		return circle;
	}

	/**
	 * The app's directory on external storage, made if missing.
	 */
	public File createAppDirectory(String name) {
		File directory = new File(Environment.getExternalStorageDirectory(), name);
		// mkdirs does nothing for an existing directory, and its result is not checked, so the
		// returned File may not exist.
		directory.mkdirs();
		return directory;
	}

	public File createFileInSideDirectory(File directory, String fileName) {
		// Only the parent directory is ensured here; the file itself is not created, just its
		// path.
		directory.mkdirs();
		return new File(directory, fileName);
	}

	/**
	 * The picture stored at path, or null when there is none.
	 */
	public Bitmap showImage(String path) {
		// decodeFile also returns null for a missing or undecodable file.
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/**
	 * Height and width of a gallery picture: the screen's width and three quarters of it.
	 */
	public int[] getImageHeightAndWidthForProfileGallery(Context context) {
		// The context must be an Activity, or the cast throws ClassCastException. Height comes
		// first in the array: a width of 1080 gives {810, 1080}.
		int width = (int) new ScreenSize((Activity) context).getScreenWidthPixel();
		return new int[] { width * 3 / 4, width };
	}

	public RelativeLayout.LayoutParams getRelativeLayoutParams(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	public String getCurrentGmtTime() {
		// A new formatter is made on each call, so no formatter state is shared between calls or
		// threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The time is written in GMT, the same pattern UtilitiesDate.convertToLocalTime parses as
		// GMT.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	public static String getDeviceId(Context context) {
		// This returns the platform's ANDROID_ID string from the secure settings.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
