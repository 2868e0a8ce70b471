/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

/** Holds the SDK-wide settings; initialisation completes at once with the AdMob adapter ready. */
public class MobileAds
{
	private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
	private static float appVolume = 1f;
	private static boolean appMuted;

	public static void initialize(Context context, OnInitializationCompleteListener listener)
	{
		listener.onInitializationComplete(new InitializationStatus(Collections.singletonMap(
			"com.google.android.gms.ads.MobileAds", new AdapterStatus(AdapterStatus.State.READY, "", 0))));
	}

	public static void initialize(Context context, String applicationId)
	{
	}

	public static RequestConfiguration getRequestConfiguration() { return requestConfiguration; }
	public static void setRequestConfiguration(RequestConfiguration configuration) { requestConfiguration = configuration; }
	public static float getAppVolume() { return appVolume; }
	public static void setAppVolume(float volume) { appVolume = volume; }
	public static boolean isAppMuted() { return appMuted; }
	public static void setAppMuted(boolean muted) { appMuted = muted; }
}
