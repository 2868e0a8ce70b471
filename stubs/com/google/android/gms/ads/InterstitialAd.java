/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Full-screen ad: loaded once a load with a unit id fills; showing it opens it and uses it up. With
 * nothing to show, it closes again at once, on the main thread after it opens.
 */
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
		loaded = AdListener.finishLoad(adListener, adUnitId);
	}

	public void show()
	{
		if (!loaded) return;
		loaded = false;
		if (adListener == null) return;
		adListener.onAdOpened();
		new Handler(Looper.getMainLooper()).post(adListener::onAdClosed);
	}
}
