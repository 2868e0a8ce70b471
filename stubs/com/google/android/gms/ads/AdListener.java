/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads;

import android.text.TextUtils;

/** Ad events; both the error-code and the LoadAdError failure forms are called on a failed load. */
public abstract class AdListener
{
	public void onAdClosed() {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdFailedToLoad(LoadAdError error) {}
	public void onAdLeftApplication() {}
	public void onAdLoaded() {}
	public void onAdOpened() {}
	public void onAdImpression() {}
	public void onAdClicked() {}

	/** Ends a load for the unit: true and onAdLoaded when it has an id, else the failure events. */
	static boolean finishLoad(AdListener listener, String adUnitId)
	{
		boolean filled = !TextUtils.isEmpty(adUnitId);
		if (listener == null) return filled;
		if (filled)
		{
			listener.onAdLoaded();
			return true;
		}
		LoadAdError error = new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST, "Missing ad unit id.");
		listener.onAdFailedToLoad(error.getCode());
		listener.onAdFailedToLoad(error);
		return false;
	}
}
