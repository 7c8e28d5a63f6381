package com.lanvanix.swappyapp.swappy.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The picture galleries' view, declared in the layouts.
 */
@SuppressWarnings("deprecation")
public class ExtendedGallery extends Gallery {

	public ExtendedGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
