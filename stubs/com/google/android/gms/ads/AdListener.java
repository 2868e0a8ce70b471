/*
 * Stand-in for Google Mobile Ads (not available here): no network work; loads answer "no fill".
 */
package com.google.android.gms.ads;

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

	void noFill()
	{
		LoadAdError error = LoadAdError.noFill();
		onAdFailedToLoad(error.getCode());
		onAdFailedToLoad(error);
	}
}
