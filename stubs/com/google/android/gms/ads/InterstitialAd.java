/*
 * Stand-in for Google Mobile Ads (not available here): no network work; loads answer "no fill".
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Full-screen ad: no load ever fills, so it is never loaded and show does nothing. */
public class InterstitialAd
{
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String id) { adUnitId = id; }
	public String getAdUnitId() { return adUnitId; }
	public void setAdListener(AdListener listener) { adListener = listener; }
	public boolean isLoaded() { return loaded; }

	public void loadAd(AdRequest request)
	{
		loaded = false;
		if (adListener != null) adListener.noFill();
	}

	public void show()
	{
		if (loaded && adListener != null) adListener.onAdOpened();
	}
}
