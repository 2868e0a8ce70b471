/*
 * Configures the Google Mobile Ads SDK for one activity. The constructor stores the manager as a
 * static instance. Initialise starts SDK startup on a background thread and reports completion
 * through the callbacks. SetRequestConfig applies age and region tags, a content rating cap and
 * test devices. GetAdRequest builds requests that carry a base extras bundle plus any adapter
 * extras registered earlier, and IsUserUnderage and IsInEEA read the stored age and region through
 * the static instance.
 */
package com.sytera.admob.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.sytera.admob.sdk.callbacks.ManagerCallbacks;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AVAdMobManager
{
	/**
	 * Static, so each constructor call overwrites it with that manager's setting.
	 */
	public static boolean verboseLoggingEnabled;

	public static final int AgeOfConsent = 13;

	private final ManagerCallbacks callbacks;
	private final Activity unityActivity;
	/**
	 * Set by each constructor call, so it refers to the last manager built; it is null until one
	 * is constructed.
	 */
	private static AVAdMobManager instance;

	/**
	 * Stays 0 until SetRequestConfig runs, so IsUserUnderage reports true before then.
	 */
	public int userAge;
	public boolean isInEEA = false;

	public static AVAdMobManager Instance()
	{
		return instance;
	}

	/**
	 * Filled by SetAdapterExtras and read by GetAdRequest; entries are never removed.
	 */
	private final List<NetworkExtras> networkExtrasList = new ArrayList<>();

	public static class NetworkExtras
	{
		private final Class<? extends MediationExtrasReceiver> networkClass;
		private final Bundle networkBundle;

		public NetworkExtras(Class<? extends MediationExtrasReceiver> networkClass, Bundle networkBundle)
		{
			this.networkClass = networkClass;
			this.networkBundle = networkBundle;
		}
	}

	public static boolean IsUserUnderage()
	{
		// Requires a manager to have been constructed; age 12 gives true and age 13 gives false.
		return instance.userAge < AgeOfConsent;
	}

	public static boolean IsInEEA()
	{
		return instance.isInEEA;
	}

	/**
	 * True only for a user old enough to consent who has given AdMob consent.
	 */
	public boolean GetConsentForAge()
	{
		return userAge >= AgeOfConsent && AVConsentManager.currentInstance.GetConsentForNetwork(755);
	}

	public AVAdMobManager(Activity unityActivity, ManagerCallbacks callbacks, boolean verboseLoggingEnabled)
	{
		this.unityActivity = unityActivity;
		this.callbacks = callbacks;

		AVAdMobManager.verboseLoggingEnabled = verboseLoggingEnabled;

		instance = this;
	}

	public void Initialise()
	{
		AVUtils.Log("Initialising...");

		if (unityActivity == null)
		{
			AVUtils.LogError("Cannot initialise when the activity is null!");
			return;
		}

		// The SDK startup runs on its own thread so this method returns at once; OnInitialised
		// fires only from the completion listener.
		new Thread(() -> MobileAds.initialize(unityActivity, new OnInitializationCompleteListener()
		{
			@Override
			public void onInitializationComplete(InitializationStatus status)
			{
				AVUtils.Log("Initialisation complete!");
				LogAdapterStatus(status);

				callbacks.OnInitialised();
			}
		})).start();
	}

	public void SetRequestConfig(boolean isInEEA, int age, String[] testDevices)
	{
		this.isInEEA = isInEEA;
		this.userAge = age;

		// Starts from the SDK's current configuration so settings not changed here are kept.
		RequestConfiguration.Builder builder = MobileAds.getRequestConfiguration().toBuilder();

		String rating;
		String log = "";

		// Inside the EEA only the under-age-of-consent tag is set, elsewhere only the
		// child-directed tag, each TRUE below 13.
		if (this.isInEEA)
		{
			if (age < AgeOfConsent) // Consent is required!
			{
				builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
				log = " -TagForUnderAgeOfConsent=TRUE";
			}
			else
			{
				builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE);
				log = " -TagForUnderAgeOfConsent=FALSE";
			}
		}
		else
		{
			if (age < AgeOfConsent) // Consent is required!
			{
				builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
				log = " -TagForChildDirectedTreatment=TRUE";
			}
			else
			{
				builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE);
				log = " -TagForChildDirectedTreatment=FALSE";
			}
		}

		//Configure the content rating that we want
		if (age >= 16){
			// Bands are checked from the top: age 14 fails 16 but passes 12, giving T; 7 to 11
			// gives PG; under 7, including 0 or negative, gives G.
			rating = RequestConfiguration.MAX_AD_CONTENT_RATING_MA;
			builder.setMaxAdContentRating(rating);
		} else if(age >= 12){
			rating = RequestConfiguration.MAX_AD_CONTENT_RATING_T;
			builder.setMaxAdContentRating(rating);
		} else if(age >= 7){
			rating = RequestConfiguration.MAX_AD_CONTENT_RATING_PG;
			builder.setMaxAdContentRating(rating);
		} else {
			rating = RequestConfiguration.MAX_AD_CONTENT_RATING_G;
			builder.setMaxAdContentRating(rating);
		}

		AVUtils.Log("AV_ADVERT -MaxContentAgeRating=" + rating + log);

		if (testDevices != null && testDevices.length > 0)
			builder.setTestDeviceIds(Arrays.asList(testDevices)); // Apply the test devices!

		// Nothing reaches ad requests until this commit; a null or empty test device array leaves
		// any existing list in place.
		MobileAds.setRequestConfiguration(builder.build()); // Commit the request config.

		AVUtils.Log("AV_ADVERT -AdMobConsent=" + AVConsentManager.currentInstance.GetConsentForNetwork(755));
	}

	public void SetVolume(float volume)
	{
		// Zero or negative volume mutes; any positive volume unmutes before the level is applied.
		SetMuted(volume <= 0);
		MobileAds.setAppVolume(volume);
	}

	public void SetMuted(boolean muted)
	{
		MobileAds.setAppMuted(muted);
	}

	public Bundle GetAdRequestBundle()
	{
		Bundle extras = new Bundle();
		extras.putString("adw", "true");
		return extras;
	}

	public AdRequest.Builder GetAdRequest()
	{
		// The builder is returned unbuilt so callers can add more; the base AdMob bundle goes
		// first, then each registered adapter bundle in registration order.
		AdRequest.Builder request = new AdRequest.Builder();

		request.addNetworkExtrasBundle(AdMobAdapter.class, GetAdRequestBundle()); // The base adapter extras bundle

		// Add the per-adapter extras bundles from the list.
		for (int i = 0; i < networkExtrasList.size(); i++)
			request.addNetworkExtrasBundle(networkExtrasList.get(i).networkClass, networkExtrasList.get(i).networkBundle);

		return request;
	}

	public void SetAdapterExtras(Class<? extends  MediationExtrasReceiver> adapterClass, Bundle extras)
	{
		// Appends without checking for an existing entry, so registering one adapter class twice
		// adds both bundles to later requests.
		networkExtrasList.add(new NetworkExtras(adapterClass, extras));
	}

	private void LogAdapterStatus(InitializationStatus status)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("======================================\n");
		builder.append("=====  MEDIATION ADAPTER STATUS  =====\n");
		builder.append("======================================\n");

		for (Map.Entry<String, AdapterStatus> entry : status.getAdapterStatusMap().entrySet())
		{
			builder.append("ADAPTER: ").append(entry.getKey()).append(" -- ");
			builder.append("Latency: ").append(entry.getValue().getLatency()).append(" -- ");
			builder.append("STATUS: ");
			// Any state other than READY prints the adapter's own description as the reason.
			if (entry.getValue().getInitializationState() == AdapterStatus.State.READY) builder.append("READY\n");
			else builder.append("NOT READY! Reason: ").append(entry.getValue().getDescription()).append("\n");
		}

		builder.append("======================================\n");

		AVUtils.Log(builder.toString());
	}
}
