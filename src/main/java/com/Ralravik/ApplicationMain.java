/*
 * Builds one Google Analytics tracker per TrackerName the first time it is asked for, passing the
 * package name as the tracking ID, then hands back that same instance.
 */
package com.Ralravik;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: keeps one analytics tracker per kind, made on first use.
 */
public class ApplicationMain extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so two first calls for one key cannot both build a tracker and overwrite each
	 * other in the map.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
