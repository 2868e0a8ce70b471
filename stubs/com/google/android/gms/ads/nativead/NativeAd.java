/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/** A loaded native ad's assets. */
public abstract class NativeAd
{
	public abstract String getHeadline();
	public abstract String getBody();
	public abstract String getCallToAction();
	public abstract String getStore();
	public abstract String getAdvertiser();
	public abstract Image getIcon();
	public abstract MediaContent getMediaContent();
	public abstract ResponseInfo getResponseInfo();
	public abstract void setOnPaidEventListener(OnPaidEventListener listener);
	public abstract void destroy();

	/** Called by the ad's view when it shows the ad. */
	public void recordImpression() {}

	public abstract static class Image
	{
		public abstract Drawable getDrawable();
	}

	public interface OnNativeAdLoadedListener
	{
		void onNativeAdLoaded(NativeAd ad);
	}
}
