/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the extras bundles and test devices given to its builder. */
public class AdRequest
{
	private final Map<Class<? extends MediationExtrasReceiver>, Bundle> networkExtras;
	private final List<String> testDevices;

	private AdRequest(Builder builder)
	{
		networkExtras = new HashMap<>(builder.networkExtras);
		testDevices = new ArrayList<>(builder.testDevices);
	}

	public Bundle getNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass)
	{
		return networkExtras.get(adapterClass);
	}

	public List<String> getTestDevices()
	{
		return testDevices;
	}

	public static class Builder
	{
		private final Map<Class<? extends MediationExtrasReceiver>, Bundle> networkExtras = new HashMap<>();
		private final List<String> testDevices = new ArrayList<>();

		/** A second bundle for the same adapter class replaces the first. */
		public Builder addNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass, Bundle extras)
		{
			networkExtras.put(adapterClass, extras);
			return this;
		}

		public Builder addTestDevice(String deviceId)
		{
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(this);
		}
	}
}
