/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads;

public class VideoOptions
{
	private final boolean startMuted;

	private VideoOptions(boolean startMuted) { this.startMuted = startMuted; }

	public boolean getStartMuted() { return startMuted; }

	public static class Builder
	{
		private boolean startMuted = true;

		public Builder setStartMuted(boolean muted) { startMuted = muted; return this; }
		public VideoOptions build() { return new VideoOptions(startMuted); }
	}
}
