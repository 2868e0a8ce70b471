/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions
{
	public static final int ADCHOICES_TOP_LEFT = 0;
	public static final int ADCHOICES_TOP_RIGHT = 1;
	public static final int ADCHOICES_BOTTOM_RIGHT = 2;
	public static final int ADCHOICES_BOTTOM_LEFT = 3;

	private final int adChoicesPlacement;
	private final VideoOptions videoOptions;

	private NativeAdOptions(Builder builder)
	{
		adChoicesPlacement = builder.adChoicesPlacement;
		videoOptions = builder.videoOptions;
	}

	public int getAdChoicesPlacement() { return adChoicesPlacement; }
	public VideoOptions getVideoOptions() { return videoOptions; }

	public static class Builder
	{
		private int adChoicesPlacement = ADCHOICES_TOP_RIGHT;
		private VideoOptions videoOptions;

		public Builder setAdChoicesPlacement(int placement) { adChoicesPlacement = placement; return this; }
		public Builder setVideoOptions(VideoOptions options) { videoOptions = options; return this; }
		public NativeAdOptions build() { return new NativeAdOptions(this); }
	}
}
