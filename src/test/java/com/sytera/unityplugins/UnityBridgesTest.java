/*
 * Robolectric tests of three bridges, AdMobManager, NotificationManager and AVGoogleGameService,
 * each reached through getInstance(activity). setUp clears each bridge's static instance by
 * reflection, empties UnityPlayer.sentMessages and lets sign-in find an account, so each test
 * starts from new singletons. Tests call a bridge, idle the main looper so work it posts there
 * runs, then check views, started activities, toasts, alarms, notifications or messages sent
 * through UnityPlayer. The last tests check that bridges made for one activity follow a recreated
 * one, and that Play Games calls are refused while signed out.
 */
package com.sytera.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.sytera.unityplugins.admob.AdMobManager;
import com.sytera.unityplugins.googlegameservices.AVGoogleGameService;
import com.sytera.unityplugins.notifications.AlarmReceiver;
import com.sytera.unityplugins.notifications.NotificationManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgesTest
{
	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		// Each bridge is one static instance for the game's process: start afresh.
		for (Class<?> bridge : new Class<?>[] { AdMobManager.class, NotificationManager.class, AVGoogleGameService.class })
		{
			// The field is private; setAccessible lets the test set it to null.
			java.lang.reflect.Field instance = bridge.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		UnityPlayer.sentMessages.clear();
		// Sign-in succeeds unless a test sets this to false.
		GoogleApiClient.accountChosen = true;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private List<String> unityMethods()
	{
		List<String> methods = new ArrayList<>();
		// Elements 1 and 2 of each message are the method name and its argument, joined as
		// method(arg) so a whole sequence compares in one assertion.
		for (String[] message : UnityPlayer.sentMessages) methods.add(message[1] + "(" + message[2] + ")");
		return methods;
	}

	@Test
	public void bannerIsPlacedShownMeasuredAndHidden()
	{
		AdMobManager ads = AdMobManager.getInstance(activity);
		ads.setApplicationID("app-id");
		ads.setBannerKeyAndInitialize("unit-banner", "BANNER");
		// Configuration 17 gives the top, horizontally centred gravity asserted below; 3 later
		// gives none.
		ads.setBannerAdConfiguration(17);
		ads.showBanner();
		// A second show before the looper runs still leaves one AdView in the bar.
		ads.showBanner();
		ShadowLooper.idleMainLooper();

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The banner bar is the first child of the last view added to the content.
		LinearLayout bar = (LinearLayout) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, bar.getGravity());
		assertEquals(1, bar.getChildCount());
		AdView banner = (AdView) bar.getChildAt(0);
		assertEquals("unit-banner", banner.getAdUnitId());
		float density = activity.getResources().getDisplayMetrics().density;
		// A BANNER-size ad is 50 dp high, so the height is round(50 × density) pixels; at density
		// 1.5 that would be 75.
		assertEquals(Math.round(50 * density), ads.getBannerHeight());

		ads.setBannerAdConfiguration(3);
		// The new configuration and the hide take effect in the same looper idle: default gravity
		// and an empty bar.
		ads.hideBanner();
		ShadowLooper.idleMainLooper();
		// An unmapped configuration gives no gravity: the layout's default, top start.
		assertEquals(Gravity.START | Gravity.TOP, bar.getGravity());
		assertEquals(0, bar.getChildCount());
	}

	@Test
	public void showingBannerBeforeItsKeyIsSetDoesNotCrash()
	{
		AdMobManager ads = AdMobManager.getInstance(activity);
		// No key yet: the posted show has no banner to add and must not crash.
		ads.showBanner();
		ShadowLooper.idleMainLooper();
		// An unknown size name; this show adds nothing, as the comment below explains.
		ads.setBannerKeyAndInitialize("unit-banner", "UNKNOWN");
		ads.showBanner();
		ShadowLooper.idleMainLooper();
		// The failed first show keeps the banner marked as shown until a hide.
		ViewGroup content = activity.findViewById(android.R.id.content);
		LinearLayout bar = (LinearLayout) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		assertEquals(0, bar.getChildCount());
		// hideBanner clears the shown mark, so the next show adds the banner.
		ads.hideBanner();
		ads.showBanner();
		ShadowLooper.idleMainLooper();
		assertEquals(1, bar.getChildCount());
		// An unknown size name is a smart banner: the full width.
		assertEquals(content.getWidth(), bar.getChildAt(0).getWidth());
	}

	@Test
	public void interstitialLoadsShowsClosesReloadsAndReportsToUnity()
	{
		AdMobManager ads = AdMobManager.getInstance(activity);
		ads.setInterstitialKeyAndInitialize("unit-interstitial");
		// The first show opens the ad loaded at initialisation; the second, while it is open,
		// sends nothing.
		ads.showInterstitial();
		ads.showInterstitial(); // the first is still open
		ShadowLooper.idleMainLooper();
		// After the idle the first ad has closed and a new one has loaded, so this show opens the
		// new one.
		ads.showInterstitial(); // the one reloaded when the first closed
		ShadowLooper.idleMainLooper();
		// Two rounds of open, close and reload after the first load, seven messages in all; the
		// ignored show added none.
		assertEquals(List.of("OnInterstitialLoaded()", "OnInterstitialOpened()", "OnInterstitialClosed()", "OnInterstitialLoaded()",
			"OnInterstitialOpened()", "OnInterstitialClosed()", "OnInterstitialLoaded()"), unityMethods());

		UnityPlayer.sentMessages.clear();
		// An empty key fails to load; the code comes as the method's argument, and the show opens
		// nothing.
		ads.setInterstitialKeyAndInitialize("");
		ads.showInterstitial();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("OnInterstitialFailedToLoad(1)"), unityMethods());
	}

	@Test
	public void storeLinksOpenTheStoreOrToastWhenNothingCanOpenThem()
	{
		NotificationManager notifications = NotificationManager.getInstance(activity);
		ShadowLooper.idleMainLooper();
		notifications.openStoreToApp("com.example.other");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.other", started.getDataString());

		// checkActivities(true) makes startActivity fail when no activity resolves the intent;
		// openStoreToRate then shows a toast instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		notifications.openStoreToRate();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("You don't have any app that can open this link", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmNotificationIsShownByItsReceiverAndCleared()
	{
		NotificationManager notifications = NotificationManager.getInstance(activity);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		// The time is a string of seconds; the alarm is set at that value × 1000, so 1900000000
		// becomes 1900000000000 ms.
		notifications.startNotification("1900000000", "Come back", "Your crops are ready", 2);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(1900000000L * 1000, alarm.triggerAtTime);
		// The alarm is fired by hand through its saved intent, and the receiver posts the title
		// and text.
		new AlarmReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
		android.app.NotificationManager shown = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(shown).getAllNotifications().get(0);
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));

		notifications.startNotification("1900000100", "Other", "", 5);
		notifications.clearNotifications();
		// After clearNotifications exactly one alarm is left, the one for the later time.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(1900000100L * 1000, alarms.getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void playGamesSignsInRecordsProgressShowsScreensAndSignsOut()
	{
		AVGoogleGameService games = AVGoogleGameService.getInstance(activity);
		ShadowLooper.idleMainLooper();
		assertFalse(games.isSignedIn());
		// With an account already chosen, signIn succeeds at once.
		games.signIn();
		assertTrue(games.isSignedIn());

		games.unlockAchievement("ach-first-win");
		// Increments add up: 2 then 3 give 5 steps.
		games.incrementAchievement("ach-collector", 2);
		games.incrementAchievement("ach-collector", 3);
		// The float 12.9 is kept as the long 12; the fraction is dropped, not rounded.
		games.updateLeaderboard("lb-score", 12.9f);
		assertTrue(Games.Achievements.isUnlocked("ach-first-win"));
		assertEquals(5, Games.Achievements.getSteps("ach-collector"));
		assertEquals(Long.valueOf(12), Games.Leaderboards.getBestScore("lb-score"));

		games.showAchievements();
		// Each screen is opened as an activity; the single leaderboard carries its id in an extra.
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
		games.showLeaderboard("lb-score");
		assertEquals("lb-score", shadowOf(activity).getNextStartedActivity().getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
		games.showLeaderboards();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());

		games.signOut();
		assertFalse(games.isSignedIn());
	}

	@Test
	public void aFirstTimePlayerChoosesAnAccountAndIsSignedIn()
	{
		AVGoogleGameService games = AVGoogleGameService.getInstance(activity);
		ShadowLooper.idleMainLooper();
		GoogleApiClient.accountChosen = false;
		// With no account chosen, signIn leaves the player signed out.
		games.signIn();
		assertFalse(games.isSignedIn());
		// The player chooses an account on the screen that the failed sign-in opened.
		GoogleApiClient.accountChosen = true;
		// Delivering the result for request code 9001 with RESULT_OK ends in a sign-in now that an
		// account exists.
		games.onActivityResult(9001, Activity.RESULT_OK, null);
		assertTrue(games.isSignedIn());
	}

	@Test
	public void bridgesFollowARecreatedActivity()
	{
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		// All three bridges are first created for the original activity, and the player signs in
		// there.
		AdMobManager.getInstance(controller.get());
		NotificationManager.getInstance(controller.get());
		AVGoogleGameService.getInstance(controller.get());
		ShadowLooper.idleMainLooper();
		AVGoogleGameService.getInstance(controller.get()).signIn();

		// recreate destroys the activity and builds a new one; getInstance with the new activity
		// must move each bridge to it, so views and started activities appear on the recreated
		// one.
		Activity recreated = controller.recreate().get();
		NotificationManager notifications = NotificationManager.getInstance(recreated);
		AVGoogleGameService games = AVGoogleGameService.getInstance(recreated);
		AdMobManager ads = AdMobManager.getInstance(recreated);
		ads.setBannerKeyAndInitialize("unit-banner", "BANNER");
		ads.showBanner();
		ShadowLooper.idleMainLooper();
		ViewGroup content = recreated.findViewById(android.R.id.content);
		assertTrue(((ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0)).getChildAt(0) instanceof AdView);
		notifications.openStoreToApp("com.example.other");
		assertEquals("market://details?id=com.example.other", shadowOf(recreated).getNextStartedActivity().getDataString());
		// The sign-in made before the recreation is kept.
		assertTrue(games.isSignedIn());
		games.showAchievements();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(recreated).getNextStartedActivity().getAction());
	}

	@Test
	public void playGamesCallsWhileSignedOutAreRefused()
	{
		AVGoogleGameService games = AVGoogleGameService.getInstance(activity);
		ShadowLooper.idleMainLooper();
		// Signed out, each call throws IllegalStateException and records nothing.
		assertThrows(IllegalStateException.class, () -> games.unlockAchievement("ach-locked"));
		assertThrows(IllegalStateException.class, () -> games.updateLeaderboard("lb-locked", 1));
		assertThrows(IllegalStateException.class, games::showAchievements);
		assertFalse(Games.Achievements.isUnlocked("ach-locked"));
		assertEquals(null, Games.Leaderboards.getBestScore("lb-locked"));
	}
}
