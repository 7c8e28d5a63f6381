package com.lanvanix.swappyapp.swappy.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Picture downloads, resizing, blurring and encoding.
 */
public class Utility {

	private static final String TAG = "Utility";
	/** Longest side of a picture sent to the server. */
	private static final int MAX_IMAGE_SIDE = 640;

	/**
	 * The picture at the url, or null when it cannot be read.
	 */
	public static Bitmap getBitmapFromURL(String url) {
		byte[] bytes = download(url);
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Stores the picture at the url in the file; nothing is written when it cannot be read.
	 */
	public static void addBitmapToSdCardFromURL(String url, File file) {
		byte[] bytes = download(url);
		if (bytes != null) {
			try {
				FileOutputStream out = new FileOutputStream(file);
				out.write(bytes);
				out.close();
			} catch (IOException e) {
				AppLog.handleException(TAG + " addBitmapToSdCardFromURL", e);
			}
		}
	}

	private static byte[] download(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		try {
			return Utilities.readAll(new URL(url).openStream());
		} catch (IOException e) {
			AppLog.handleException(TAG + " download " + url, e);
			return null;
		}
	}

	/**
	 * A box blur of the given radius over a copy of the bitmap, rows then columns.
	 */
	public static Bitmap fastBlur(Bitmap bitmap, int radius) {
		Bitmap blurred = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = blurred.getWidth();
		int h = blurred.getHeight();
		int[] pixels = new int[w * h];
		blurred.getPixels(pixels, 0, w, 0, 0, w, h);
		blurLine(pixels, w, h, 1, w, radius);
		blurLine(pixels, h, w, w, 1, radius);
		blurred.setPixels(pixels, 0, w, 0, 0, w, h);
		return blurred;
	}

	/**
	 * Averages each pixel with its neighbours within radius along lines of the given length; step
	 * moves along a line, lineStep from one line to the next.
	 */
	private static void blurLine(int[] pixels, int length, int lines, int step, int lineStep, int radius) {
		int[] line = new int[length];
		for (int l = 0; l < lines; l++) {
			int start = l * lineStep;
			for (int i = 0; i < length; i++) {
				line[i] = pixels[start + i * step];
			}
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++) {
					int p = line[j];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				pixels[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
			}
		}
	}

	/**
	 * The picture stored at path, decoded at a size near MAX_IMAGE_SIDE; null when it cannot be
	 * read.
	 */
	public static Bitmap resizeImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap == null ? null : resizeImageWithoutURI(bitmap);
	}

	/**
	 * The bitmap scaled down so that its longer side is at most MAX_IMAGE_SIDE.
	 */
	public static Bitmap resizeImageWithoutURI(Bitmap bitmap) {
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest <= MAX_IMAGE_SIDE) {
			return bitmap;
		}
		float scale = (float) MAX_IMAGE_SIDE / longest;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}

	public static String getBase64String(Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}
}
