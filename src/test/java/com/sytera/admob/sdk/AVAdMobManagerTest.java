/*
 * Robolectric tests of AVAdMobManager and AVAdMobNative. They cover initialisation and the ad
 * requests it builds, and how a region flag and an age become MobileAds request-configuration tags
 * and content ratings. They also cover how Vungle consent follows that age and the consent
 * manager, and the life of a native ad view inside the activity's content. setUp gives each test a
 * focused activity, a new AVConsentManager and a manager whose initialisation callback releases a
 * latch. The native tests share one callback that records every visibility change and paid
 * impression in lists.
 */
package com.sytera.admob.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.sytera.admob.mediation.vungle.AVVungleOptions;
import com.sytera.admob.sdk.callbacks.AVNativeCallback;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AVAdMobManagerTest
{
	/**
	 * A second adapter class, used to check that extras set for any adapter land in the request
	 * under that class.
	 */
	static class OtherAdapter implements MediationExtrasReceiver {}

	private Activity activity;
	private AVAdMobManager manager;
	/**
	 * Released by the manager's initialisation callback; only the first test waits on it.
	 */
	private final CountDownLatch initialised = new CountDownLatch(1);

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
		// A new consent manager for each test, so consent granted in one test does not carry into
		// the next.
		AVConsentManager.currentInstance = new AVConsentManager();
		manager = new AVAdMobManager(activity, initialised::countDown, true);
	}

	@Test
	public void initialisesAndBuildsRequestsWithConsentAndAdapterExtras() throws Exception
	{
		manager.Initialise();
		// Initialisation completes asynchronously; if the latch is not released within 5 seconds,
		// await returns false and the test fails.
		assertTrue(initialised.await(5, TimeUnit.SECONDS));

		AVConsentManager.currentInstance.SetConsentForNetwork(755, true);
		// In region, age 20, one test device: checked below as not under the age of consent,
		// rating MA and that device list.
		manager.SetRequestConfig(true, 20, new String[] { "device-1" });
		Bundle extras = new Bundle();
		extras.putString("k", "v");
		manager.SetAdapterExtras(OtherAdapter.class, extras);

		AdRequest request = manager.GetAdRequest().build();
		// The manager's own AdMobAdapter extras and the extras added for OtherAdapter both end up
		// in the built request.
		assertEquals("true", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("adw"));
		assertEquals("v", request.getNetworkExtrasBundle(OtherAdapter.class).getString("k"));
		// The request configuration is global on MobileAds, so SetRequestConfig's effect is read
		// there and not from the request.
		RequestConfiguration config = MobileAds.getRequestConfiguration();
		assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE, config.getTagForUnderAgeOfConsent());
		assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_MA, config.getMaxAdContentRating());
		assertEquals(List.of("device-1"), config.getTestDeviceIds());
		assertTrue(AVAdMobManager.IsInEEA());
		assertFalse(AVAdMobManager.IsUserUnderage());
	}

	@Test
	public void ageAndRegionPickTagsAndRating()
	{
		// Out of region at 12 gives the child-directed tag and rating T; in region at 6 gives the
		// under-age-of-consent tag and rating G instead.
		manager.SetRequestConfig(false, 12, null);
		RequestConfiguration config = MobileAds.getRequestConfiguration();
		assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, config.getTagForChildDirectedTreatment());
		assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_T, config.getMaxAdContentRating());
		assertTrue(AVAdMobManager.IsUserUnderage());

		manager.SetRequestConfig(true, 6, null);
		config = MobileAds.getRequestConfiguration();
		assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, config.getTagForUnderAgeOfConsent());
		assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_G, config.getMaxAdContentRating());

		// Volume 0 mutes the app; a non-zero volume, here 0.5, unmutes it.
		manager.SetVolume(0);
		assertTrue(MobileAds.isAppMuted());
		manager.SetVolume(0.5f);
		assertFalse(MobileAds.isAppMuted());
	}

	@Test
	public void vungleGetsConsentOnlyFromConsentingAdult()
	{
		// Vungle is OPTED_IN only for an adult with network 755 granted (30, granted); a minor
		// with it granted (12) and an adult without it (30, revoked) are both OPTED_OUT.
		AVVungleOptions options = new AVVungleOptions();
		options.Initialise(activity);
		AVConsentManager.currentInstance.SetConsentForNetwork(755, true);

		manager.SetRequestConfig(true, 30, null);
		options.SetConsent();
		assertEquals(Vungle.Consent.OPTED_IN, VungleConsent.getCurrentVungleConsent());

		manager.SetRequestConfig(true, 12, null);
		options.SetConsent();
		assertEquals(Vungle.Consent.OPTED_OUT, VungleConsent.getCurrentVungleConsent());

		AVConsentManager.currentInstance.SetConsentForNetwork(755, false);
		manager.SetRequestConfig(true, 30, null);
		options.SetConsent();
		assertEquals(Vungle.Consent.OPTED_OUT, VungleConsent.getCurrentVungleConsent());
	}

	/**
	 * JUnit makes a new test instance for each test, so these histories start empty every time.
	 */
	private final List<Boolean> visibility = new ArrayList<>();
	private final List<String> paid = new ArrayList<>();

	private final AVNativeCallback callback = new AVNativeCallback()
	{
		@Override public void OnVisibilityChanged(boolean visible) { visibility.add(visible); }
		// Stores unit, value and currency as one string, so a single equality checks all three.
		@Override public void OnPaidImpression(int p, long v, String c, String unit, String network) { paid.add(unit + " " + v + " " + c); }
	};

	private AVAdMobNative createNative(String unit)
	{
		AVAdMobNative nativeAd = new AVAdMobNative(activity, callback);
		// Every native ad here uses the same layout and colour arguments, and only the unit
		// differs; idling the looper lets the work posted for the load run before returning.
		nativeAd.Create(unit, 0, 0, true, 10, 0xFF000000, 0xFFFFFFFF, 0xFFCCCCCC, 0xFF00AA00, 0xFFFFFFFF, 8, false);
		ShadowLooper.idleMainLooper();
		return nativeAd;
	}

	@Test
	public void nativeAdShowsAtItsFrameHidesAndIsRemovedOnDestroy()
	{
		// The view is added as GONE right after creation; Show makes it visible and fires exactly
		// one visibility callback.
		AVAdMobNative nativeAd = createNative("unit-native");
		ViewGroup content = activity.findViewById(android.R.id.content);
		NativeAdView view = findNativeView(content);
		assertEquals(View.GONE, view.getVisibility());
		nativeAd.Show(0.1f, 0.1f, 0.8f, 0.3f);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(List.of(true), visibility);
		ViewGroup.MarginLayoutParams frame = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		// Show takes fractions of the content view: x 0.1 becomes a left margin of round(0.1 ×
		// width), and height 0.3 becomes round(0.3 × height) pixels.
		assertEquals(Math.round(0.1f * content.getWidth()), frame.leftMargin);
		assertEquals(Math.round(0.3f * content.getHeight()), frame.height);
		// The headline and the paid impression come from the ad loaded for this unit in the test
		// environment, and the impression is reported once by the time it shows.
		assertEquals("Ad unit-native", ((TextView) view.findViewById(R.id.av_native_headline)).getText().toString());
		assertEquals(List.of("unit-native 1000 USD"), paid);

		nativeAd.Hide();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(List.of(true, false), visibility);

		// Destroy removes the view from the content altogether, so the search finds nothing.
		nativeAd.Destroy();
		ShadowLooper.idleMainLooper();
		assertNull(findNativeView(content));
	}

	@Test
	public void nativeAdBranches()
	{
		// Show before Create: nothing exists, nothing happens.
		AVAdMobNative notCreated = new AVAdMobNative(activity, null);
		// With a null callback and no Create, Show has to return without throwing.
		notCreated.Show(0.1f, 0.1f, 0.8f, 0.3f);
		ShadowLooper.idleMainLooper();

		// Show asked for before the load answers: the ad appears once it arrives.
		AVAdMobNative early = new AVAdMobNative(activity, callback);
		// Show is called before the looper idles, so the load has not answered yet; the ad still
		// becomes visible once it arrives.
		early.Create("unit-early", 1, 1, true, 60, 0, 0, 0, 0, 0, 0, true);
		early.Show(0.1f, 0.1f, 0.8f, 0.5f);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(true), visibility);
		early.Destroy();
		ShadowLooper.idleMainLooper();

		// A frame under 32 dp is refused, and an empty key fails to load: either way nothing shows.
		visibility.clear();
		// With the valid unit the frame is 0.01 of each side, under 32 dp, so Show is refused;
		// with the empty unit the frame is normal but the load fails.
		for (String unit : new String[] { "unit-native", "" })
		{
			AVAdMobNative hidden = createNative(unit);
			hidden.Show(0.1f, 0.1f, unit.isEmpty() ? 0.8f : 0.01f, unit.isEmpty() ? 0.3f : 0.01f);
			ShadowLooper.idleMainLooper();
			assertEquals(View.GONE, findNativeView(activity.findViewById(android.R.id.content)).getVisibility());
			assertTrue(visibility.isEmpty());
			hidden.Destroy();
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Searches only the direct children of the content view, where native ads are added; returns
	 * null when there is none.
	 */
	private static NativeAdView findNativeView(ViewGroup group)
	{
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof NativeAdView) return (NativeAdView) group.getChildAt(i);
		return null;
	}
}
