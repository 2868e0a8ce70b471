/*
 * Robolectric tests of AVNotificationsManager and AVNotificationsAlarmReceiver. They cover channel
 * creation, scheduling a notification as an alarm, and reading the id back from the intent of the
 * tapped notification. setUp grants the notification permission, registers a launcher activity for
 * the package so a tapped notification has something to open, gives UnityPlayer a current activity
 * and creates the manager. Alarms do not fire by themselves here, so each test takes the scheduled
 * alarm's saved intent and calls onReceive on a new receiver.
 */
package com.sytera.avnotificationssdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AVNotificationsManagerTest
{
	private Application app;
	private AVNotificationsManager manager;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Granted for every test; the receiver test denies it again to see alarms dropped.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The game's launch activity, which a tapped notification opens.
		ComponentName launcher = new ComponentName(app, Activity.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new AVNotificationsManager();
		manager.Create();
	}

	private NotificationManager notifications()
	{
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void createsChannels()
	{
		manager.CreateNotificationChannel("one", "One", "First");
		manager.CreateNotificationChannels(new AVNotificationChannel[] { new AVNotificationChannel("two", "Two", "Second") });
		assertEquals("First", notifications().getNotificationChannel("one").getDescription());
		// A channel made through CreateNotificationChannels gets high importance.
		assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications().getNotificationChannel("two").getImportance());
	}

	@Test
	public void scheduledNotificationIsShownByTheReceiverAndOpensTheGameWithItsId()
	{
		manager.CreateNotificationChannel("ch", "Ch", "");
		// Id 7 is carried from the alarm through the shown notification to its content intent.
		manager.ScheduleBasicNotification("ch", 7, "Hello", "World", 60);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		new AVNotificationsAlarmReceiver().onReceive(app, fired);

		Notification shown = shadowOf(notifications()).getNotification(7);
		assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
		Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
		UnityPlayer.currentActivity.setIntent(opened);
		// The first call consumes the id; a second call on the same intent gives -1.
		assertEquals(7, manager.FromNotification());
		assertEquals(-1, manager.FromNotification());

		manager.RemoveNotification(7);
		assertNull(shadowOf(notifications()).getNotification(7));
	}

	@Test
	public void imageNotificationBelowAndroid12DrawsAShapeImageIntoItsPicture()
	{
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to R so the path below Android 12 runs; it is a static field seen by
		// later tests, so finally restores it even if scheduling throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
		try
		{
			manager.CreateNotificationChannel("ch", "Ch", "");
			manager.ScheduleImageNotification("ch", 3, "Look", "New", 1, "back_gradient");
			Intent fired = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().operation).getSavedIntent();
			new AVNotificationsAlarmReceiver().onReceive(app, fired);
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		Notification shown = shadowOf(notifications()).getNotification(3);
		// Only checks that a picture was attached; the notification was posted during onReceive.
		assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void receiverDropsAlarmWithoutTypeOrPermission()
	{
		// An intent with an id but no type extra is dropped.
		new AVNotificationsAlarmReceiver().onReceive(app, new Intent().putExtra("NotifId", 1));
		// A well-formed alarm is then dropped because the permission is denied, so neither case
		// posts anything.
		shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		manager.CreateNotificationChannel("ch", "Ch", "");
		manager.ScheduleBasicNotification("ch", 2, "T", "C", 1);
		Intent fired = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
			.getNextScheduledAlarm().operation).getSavedIntent();
		new AVNotificationsAlarmReceiver().onReceive(app, fired);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}
