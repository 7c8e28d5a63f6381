/*
 * The application object lazily creates analytics trackers and keeps one per TrackerName value.
 * Later calls return that same instance.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: keeps one analytics tracker per kind, created when first asked for.
 */
public class SwappyAnalytics extends Application {

	/**
	 * Every tracker created by getTracker is bound to this property id.
	 */
	private static final String PROPERTY_ID = "UA-00000000-1";

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * The map is touched only inside the synchronized getTracker, so two threads cannot both
	 * create a tracker for the same name.
	 */
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			// A tracker is created only on the first request for its name, and every later call
			// finds and returns the stored one.
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}
