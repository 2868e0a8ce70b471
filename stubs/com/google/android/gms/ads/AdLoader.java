/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/** Native ad loader: the answer comes later on the main thread, as from a real request. */
public class AdLoader
{
	private final String adUnitId;
	private final NativeAd.OnNativeAdLoadedListener loadedListener;
	private final AdListener listener;
	private boolean loading;

	private AdLoader(Builder builder)
	{
		adUnitId = builder.adUnitId;
		loadedListener = builder.loadedListener;
		listener = builder.listener;
	}

	public boolean isLoading()
	{
		return loading;
	}

	public void loadAd(AdRequest request)
	{
		loading = true;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			loading = false;
			if (AdListener.finishLoad(listener, adUnitId) && loadedListener != null)
				loadedListener.onNativeAdLoaded(new PlainNativeAd(adUnitId, request));
		});
	}

	public static class Builder
	{
		private final String adUnitId;
		private NativeAd.OnNativeAdLoadedListener loadedListener;
		private AdListener listener;

		public Builder(Context context, String adUnitId)
		{
			this.adUnitId = adUnitId;
		}

		public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener loadedListener) { this.loadedListener = loadedListener; return this; }
		public Builder withAdListener(AdListener adListener) { listener = adListener; return this; }
		public Builder withNativeAdOptions(NativeAdOptions options) { return this; }
		public AdLoader build() { return new AdLoader(this); }
	}

	/**
	 * The plain ad a fill gives: its texts name the ad unit and whether the request was a test
	 * one; it has a solid icon and still-image media, and is paid for when its view shows it.
	 */
	static final class PlainNativeAd extends NativeAd
	{
		private final String adUnitId;
		private final boolean testRequest;
		private OnPaidEventListener paidListener;
		private boolean destroyed;

		PlainNativeAd(String adUnitId, AdRequest request)
		{
			this.adUnitId = adUnitId;
			this.testRequest = !request.getTestDevices().isEmpty();
		}

		@Override public String getHeadline() { return (testRequest ? "Test ad " : "Ad ") + adUnitId; }
		@Override public String getBody() { return "A plain ad for " + adUnitId + "."; }
		@Override public String getCallToAction() { return "Open"; }
		@Override public String getStore() { return null; }
		@Override public String getAdvertiser() { return "Advertiser"; }

		@Override public Image getIcon()
		{
			return new Image() { @Override public Drawable getDrawable() { return new ColorDrawable(Color.rgb(30, 136, 229)); } };
		}

		@Override public MediaContent getMediaContent() { return () -> false; }

		@Override public ResponseInfo getResponseInfo()
		{
			return new ResponseInfo()
			{
				@Override public String getResponseId() { return adUnitId + "-response"; }
				@Override public String getMediationAdapterClassName() { return "com.google.ads.mediation.admob.AdMobAdapter"; }
			};
		}

		@Override public void setOnPaidEventListener(OnPaidEventListener listener) { paidListener = listener; }
		@Override public void destroy() { destroyed = true; }

		/** An impression: the listener hears a value of 1000 micros in USD, as an estimate. */
		@Override public void recordImpression()
		{
			if (!destroyed && paidListener != null) paidListener.onPaidEvent(new AdValue(1, 1000, "USD"));
		}
	}
}
