/*
 * Robolectric tests call the SDK's static entry points and check three things: what reaches a
 * local MockWebServer, what ends up in stored preferences, and the SDK's static fields. The mock
 * server's URL reaches the SDK through a system property. Every test starts from newProcess, which
 * resets the static state but keeps preferences, so a second Create in the same test behaves like
 * a fresh launch on the same device. The tests cover registration followed by session start,
 * failed creation, event and purchase payloads, bookmark samples across chunks, and the consent
 * form.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.SurfaceView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ZenraVexTest
{
	/**
	 * Registration reply with a device id, a country and session settings; the first test expects
	 * frameRate 24 and chunkSeconds 5 from it to show up in ZenraVex.session.
	 */
	static final String REGISTERED = "{\"data\":{\"device\":{\"id\":\"dev-1\",\"country\":\"GB\"},"
		+ "\"session\":{\"id\":\"s-1\",\"frameRate\":24,\"bitrate\":500000,\"chunkSeconds\":5,\"maxSeconds\":10}}}";

	/**
	 * A new server is started for each test in setUp and shut down in tearDown.
	 */
	MockWebServer server;
	Activity activity;
	/**
	 * Added as the activity's content view and passed to every Create call.
	 */
	SurfaceView surface;

	/** A new game process: the SDK's static state starts afresh, stored preferences stay. */
	static void newProcess()
	{
		// Clearing the instance lets Create run again. The later assertions expect creationState
		// to go from 1 here to 3 once Create returns, both on success and on failure.
		ZenraVex.instance = null;
		ZenraVex.creationState = 1;
		// Only the cached handle is dropped; the stored values stay, which is how the second
		// launch in the first test gets dev-1 back.
		IVUtils.preferences = null;
		Analytics.deviceId = "";
		OverlayStats.bookmarks.clear();
		OverlayStats.isPaused = false;
		OverlayStats.currentTime = 0f;
	}

	@Before
	public void setUp() throws Exception
	{
		newProcess();
		server = new MockWebServer();
		server.start();
		// Every request the tests expect arrives at this server, so the SDK takes its address from
		// this property; tearDown clears it again.
		System.setProperty(ErrorReporter.SERVER_PROPERTY, server.url("/").toString());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		surface = new SurfaceView(activity);
		activity.setContentView(surface);
	}

	@After
	public void tearDown() throws Exception
	{
		System.clearProperty(ErrorReporter.SERVER_PROPERTY);
		server.shutdown();
	}

	void create(boolean requireConsent, IVConsentFormShowTrigger trigger)
	{
		ZenraVex.Create(activity, surface, "devkey", "projkey", true, requireConsent, trigger, "Unity");
	}

	JSONObject body(RecordedRequest request) throws Exception
	{
		// Reading the body uses it up, so each recorded request is parsed only once.
		return new JSONObject(request.getBody().readUtf8());
	}

	@Test
	public void firstCreateRegistersTheDeviceAndALaterProcessStartsASession() throws Exception
	{
		// The reply is queued before Create because registration runs inside Create, and
		// creationState is already 3 when Create returns.
		server.enqueue(new MockResponse().setBody(REGISTERED));
		create(false, IVConsentFormShowTrigger.Manual);

		RecordedRequest register = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("/device/register", register.getPath());
		JSONObject sent = body(register);
		assertEquals("devkey", sent.getString("developer"));
		assertEquals("projkey", sent.getString("project"));
		assertEquals("ANDROID", sent.getString("platform"));
		assertEquals(activity.getPackageName(), sent.getString("package"));
		assertEquals(100, sent.getInt("first"));
		assertTrue(sent.has("gpu") && sent.has("ramMB") && sent.has("encoders"));
		assertEquals(3, ZenraVex.creationState);
		assertEquals("dev-1", Analytics.deviceId);
		assertEquals("GB", IVUtils.getPref("com.zenravex.core.country"));
		assertEquals(24, ZenraVex.session.frameRate);
		assertEquals(5, ZenraVex.session.chunkSeconds);

		// With dev-1 now stored, the second launch calls session start instead of register. It
		// sends the stored device id, and its country FR replaces GB.
		newProcess();
		server.enqueue(new MockResponse().setBody("{\"data\":{\"country\":\"FR\",\"session\":{\"id\":\"s-2\"}}}"));
		create(false, IVConsentFormShowTrigger.Manual);
		RecordedRequest start = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("/device/session/start", start.getPath());
		assertEquals("dev-1", body(start).getString("device"));
		assertEquals("FR", IVUtils.getPref("com.zenravex.core.country"));
		assertEquals("s-2", IVUtils.getPref(IVUtils.SESSION_KEY));
		assertEquals("dev-1", Analytics.deviceId);
	}

	@Test
	public void serverErrorsAndNoInternetEndCreationWithoutADevice() throws Exception
	{
		// Three bad replies follow: an HTTP 500, a body with an error object, and a body that is
		// not JSON. Each one ends creation with deviceId left empty.
		server.enqueue(new MockResponse().setResponseCode(500));
		create(false, IVConsentFormShowTrigger.Manual);
		assertEquals(3, ZenraVex.creationState);
		assertEquals("", Analytics.deviceId);

		newProcess();
		server.enqueue(new MockResponse().setBody("{\"data\":{\"error\":{\"code\":4,\"message\":\"Unknown key\"}}}"));
		create(false, IVConsentFormShowTrigger.Manual);
		assertEquals("", Analytics.deviceId);

		newProcess();
		server.enqueue(new MockResponse().setBody("not json"));
		create(false, IVConsentFormShowTrigger.Manual);
		assertEquals(3, ZenraVex.creationState);
		assertEquals("", Analytics.deviceId);
		// One request per failed attempt: all three were sent and none was retried.
		assertEquals(3, server.getRequestCount());

		newProcess();
		// With no active network, Create sends nothing, so the count stays at 3, and no recorder
		// is made.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		create(false, IVConsentFormShowTrigger.Manual);
		assertEquals(3, ZenraVex.creationState);
		assertNull(ZenraVex.getInstance().recorder);
		assertEquals(3, server.getRequestCount());
	}

	@Test
	public void eventsAndPurchasesReachTheServerWithTheirParameters() throws Exception
	{
		server.enqueue(new MockResponse().setBody(REGISTERED));
		create(false, IVConsentFormShowTrigger.Manual);
		server.takeRequest(5, TimeUnit.SECONDS);
		// Seven empty replies, one for each of the seven calls below.
		for (int i = 0; i < 7; i++) server.enqueue(new MockResponse());

		ZenraVex.LogEvent("Start");
		ZenraVex.LogEvent("Name", "Ann");
		ZenraVex.LogEvent("Level", 3);
		ZenraVex.LogEvent("Speed", 1.5f);
		ZenraVex.LogEvent("Won", true);
		ZenraVex.LogEvent("Shop", new IVAnalyticsParameter[] {
			new IVAnalyticsParameter(IVParameterName.ScreenName, "Store"), new IVAnalyticsParameter(IVParameterName.Item, "Sword") });
		ZenraVex.LogInAppPurchase("Store", "Gems", "EUR", 4.99f);

		// Keyed by event name so the checks don't depend on the order the requests arrive in.
		Map<String, JSONObject> events = new HashMap<>();
		for (int i = 0; i < 7; i++)
		{
			RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
			assertEquals("/event", request.getPath());
			JSONObject event = body(request);
			assertEquals("dev-1", event.getString("device"));
			events.put(event.getString("event"), event.getJSONObject("parameters"));
		}
		// The call with only a name sends empty parameters; each single-value call puts its value
		// under "Value".
		assertEquals(0, events.get("Start").length());
		assertEquals("Ann", events.get("Name").getString("Value"));
		assertEquals(3, events.get("Level").getInt("Value"));
		assertEquals(1.5, events.get("Speed").getDouble("Value"), 1e-6);
		assertTrue(events.get("Won").getBoolean("Value"));
		assertEquals("Sword", events.get("Shop").getString("Item"));
		// The purchase is sent as an event named InAppPurchase, with its four arguments stored
		// under ScreenName, Item, Currency and Price.
		JSONObject purchase = events.get("InAppPurchase");
		assertEquals("Store", purchase.getString("ScreenName"));
		assertEquals("Gems", purchase.getString("Item"));
		assertEquals("EUR", purchase.getString("Currency"));
		assertEquals(4.99, purchase.getDouble("Price"), 1e-5);
	}

	@Test
	public void bookmarksOverwriteTheirSampleWhileRunningAndAddOneWhilePaused()
	{
		// Times are stored as longs. While the game is running, a second toggle overwrites the
		// bookmark's only sample, so just the sample at 2000, off, is left.
		OverlayStats.currentTime = 1000.7f;
		ZenraVex.ToggleBookmark("Boss", true);
		OverlayStats.currentTime = 2000f;
		ZenraVex.ToggleBookmark("Boss", false);
		List<Object> samples = (List<Object>) OverlayStats.bookmarks.get(0).get("samples");
		assertEquals(1, samples.size());
		assertEquals(2000L, ((Map<?, ?>) samples.get(0)).get("t"));
		assertEquals(false, ((Map<?, ?>) samples.get(0)).get("on"));

		// While paused, a toggle appends a sample: Boss gets a second one, and Menu becomes a
		// second bookmark.
		OverlayStats.isPaused = true;
		ZenraVex.ToggleBookmark("Boss", true);
		ZenraVex.ToggleBookmark("Menu", true);
		assertEquals(2, samples.size());
		assertEquals(2, OverlayStats.bookmarks.size());

		// A later chunk keeps each bookmark's latest state, from its start.
		new OverlayStats(activity).setFirstChunk(false);
		// Boss was off at 2000 and then on while paused; both samples collapse into one at t 0,
		// on.
		assertEquals(1, samples.size());
		assertEquals(0L, ((Map<?, ?>) samples.get(0)).get("t"));
		assertEquals(true, ((Map<?, ?>) samples.get(0)).get("on"));
	}

	@Test
	public void consentFormOpensOnStartupAndStoresTheAnswer()
	{
		server.enqueue(new MockResponse().setBody(REGISTERED));
		// With consent required and the automatic trigger, Create starts ConsentFormActivity from
		// the game activity and leaves the status at Required.
		create(true, IVConsentFormShowTrigger.AutomaticOnStartup);
		assertEquals(IVConsentStatus.Required, ZenraVex.GetConsentStatus());
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConsentFormActivity.class.getName(), shown.getComponent().getClassName());

		// The form is built from the captured intent. The consent button stores Obtained and
		// finishes the form.
		ConsentFormActivity form = Robolectric.buildActivity(ConsentFormActivity.class, shown).setup().get();
		form.findViewById(R.id.ConsentButton).performClick();
		assertEquals(IVConsentStatus.Obtained, ZenraVex.GetConsentStatus());
		assertTrue(form.isFinishing());

		// Reset to Required and opened by hand; the refuse button then stores Declined.
		ZenraVex.SetConsentStatus(IVConsentStatus.Required);
		ZenraVex.ShowConsentForm();
		form = Robolectric.buildActivity(ConsentFormActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		form.findViewById(R.id.RefuseButton).performClick();
		assertEquals(IVConsentStatus.Declined, ZenraVex.GetConsentStatus());
	}

	@Test
	public void consentBranches()
	{
		server.enqueue(new MockResponse().setBody(REGISTERED));
		create(false, IVConsentFormShowTrigger.AutomaticOnStartup);
		// Consent is not required, so the automatic trigger opens no form.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(IVConsentStatus.NotRequired, ZenraVex.GetConsentStatus());

		// NotRequired is refused on this platform and the stored answer stays.
		ZenraVex.SetConsentStatus(IVConsentStatus.Obtained);
		ZenraVex.SetConsentStatus(IVConsentStatus.NotRequired);
		assertEquals(IVConsentStatus.Obtained, ZenraVex.GetConsentStatus());

		// Closing the form leaves the question open; privacy opens the policy.
		IVUtils.consentRequired = true;
		ZenraVex.SetConsentStatus(IVConsentStatus.Required);
		ConsentFormActivity form = Robolectric.buildActivity(ConsentFormActivity.class).setup().get();
		form.findViewById(R.id.PrivacyButton).performClick();
		// The privacy button starts an activity whose data is the policy URL.
		assertEquals(ConsentFormActivity.PRIVACY_URL, shadowOf(form).getNextStartedActivity().getDataString());
		form.findViewById(R.id.CloseButton).performClick();
		assertTrue(form.isFinishing());
		assertEquals(IVConsentStatus.Required, ZenraVex.GetConsentStatus());
		// Setting Required leaves no stored answer, and closing the form stores none, so the
		// earlier Obtained is gone.
		assertFalse(IVUtils.preferences.contains(IVUtils.CONSENT_KEY));
	}
}
