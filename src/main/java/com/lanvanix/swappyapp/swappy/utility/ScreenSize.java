/*
 * Reads the display metrics once, in the constructor. Later width reads return that stored value.
 */
package com.lanvanix.swappyapp.swappy.utility;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenSize {

	private DisplayMetrics metrics = new DisplayMetrics();

	public ScreenSize(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	public float getScreenWidthPixel() {
		return metrics.widthPixels;
	}
}
