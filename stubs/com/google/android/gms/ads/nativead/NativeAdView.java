/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** The native ad's root view: keeps the asset views registered with it and the ad shown. */
public class NativeAdView extends FrameLayout
{
	private View headlineView, bodyView, callToActionView, iconView, storeView, advertiserView;
	private MediaView mediaView;
	private NativeAd nativeAd;

	public NativeAdView(Context context)
	{
		super(context);
	}

	public NativeAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setHeadlineView(View view) { headlineView = view; }
	public View getHeadlineView() { return headlineView; }
	public void setBodyView(View view) { bodyView = view; }
	public View getBodyView() { return bodyView; }
	public void setCallToActionView(View view) { callToActionView = view; }
	public View getCallToActionView() { return callToActionView; }
	public void setIconView(View view) { iconView = view; }
	public View getIconView() { return iconView; }
	public void setStoreView(View view) { storeView = view; }
	public View getStoreView() { return storeView; }
	public void setAdvertiserView(View view) { advertiserView = view; }
	public View getAdvertiserView() { return advertiserView; }
	public void setMediaView(MediaView view) { mediaView = view; }
	public MediaView getMediaView() { return mediaView; }
	public void setNativeAd(NativeAd ad) { nativeAd = ad; if (ad != null) ad.recordImpression(); }
	public NativeAd getNativeAd() { return nativeAd; }

	public void destroy()
	{
		nativeAd = null;
	}
}
