/*
 * Stand-in for Google Mobile Ads (not available here): no network work; loads answer "no fill".
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/** Native ad loader: every load ends at once in "no fill". */
public class AdLoader
{
	private final AdListener listener;

	private AdLoader(AdListener listener)
	{
		this.listener = listener;
	}

	public boolean isLoading()
	{
		return false;
	}

	public void loadAd(AdRequest request)
	{
		if (listener != null) listener.noFill();
	}

	public static class Builder
	{
		private AdListener listener;

		public Builder(Context context, String adUnitId)
		{
		}

		public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener loadedListener) { return this; }
		public Builder withAdListener(AdListener adListener) { listener = adListener; return this; }
		public Builder withNativeAdOptions(NativeAdOptions options) { return this; }
		public AdLoader build() { return new AdLoader(listener); }
	}
}
