/*
 * Stand-in for the analytics entry point of Google Play services, which no registry here serves.
 * Analytics services are not rebuilt: it makes trackers that keep what they are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * This stub ignores the tracking id, which real trackers report under.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
