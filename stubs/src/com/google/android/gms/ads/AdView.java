/*
 * Stand-in for the AdMob banner view of Google Play services, which no registry here serves. Ad
 * services are not rebuilt: it keeps the ad unit and size, and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	/**
	 * Does nothing in this stub, unlike AdMob, which fetches and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
