package com.lanvanix.swappyapp.swappy.utility;

/**
 * One picture of the login slideshow, by drawable resource.
 */
public class GalleryData {

	private int resourceId;

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}
}
