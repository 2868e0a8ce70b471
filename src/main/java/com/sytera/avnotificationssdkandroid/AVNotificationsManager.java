package com.sytera.avnotificationssdkandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;

public class AVNotificationsManager
{
	private Activity unityActivity;
	private Context unityContext;

	private AlarmManager alarmManager;

	private NotificationManagerCompat notificationManagerCompat;

	/**
	 * Static and set only in Create, so it does not change if the user grants or revokes the
	 * permission later.
	 */
	public static boolean notificationPermission = false;


	/**
	 * Must run before any instance method, since they all use the context, alarm manager and
	 * notification manager set here.
	 */
	public void Create()
	{
		Log(false, "Create()");

		unityActivity = UnityPlayer.currentActivity;
		unityContext = unityActivity.getApplicationContext();

		alarmManager = (AlarmManager) unityContext.getSystemService(Context.ALARM_SERVICE);

		notificationManagerCompat = NotificationManagerCompat.from(unityContext);

		// Do we have the notification permission granted
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
		{
			notificationPermission = true;
		}
		else
		{
			notificationPermission = ActivityCompat.checkSelfPermission(unityContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
		}

		new AVNotificationsAlarmReceiver();
	}

	/**
	 * Create a notifications channel
	 * 
	 * @param channelId          The channel ID - MUST BE UNIQUE!
	 * @param channelName        The name of the channel
	 * @param channelDescription Channel description
	 */
	public void CreateNotificationChannel(
		String channelId, String channelName, String channelDescription
	)
	{
		Log(false, "Creating Notification channel with id [" + channelId + "]");

		// Channels exist only from Android O; on older versions this is a no-op and notifications
		// need no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
				channelId,
				channelName,
				NotificationManager.IMPORTANCE_HIGH
			);

			channel.setDescription(channelDescription);

			// Public visibility shows the full title and content on the lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			// Creating a channel whose id already exists keeps the user's importance setting and
			// only updates name and description.
			notificationManagerCompat.createNotificationChannel(channel);
		}
	}

	public void CreateNotificationChannels(AVNotificationChannel[] data)
	{
		// An empty array creates no channels; a null array throws.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel[] channels = new NotificationChannel[data.length];

			for (int i = 0; i < data.length; i++)
			{
				Log(false, "Creating Notification channel with id [" + data[i].channelId + "]");

				channels[i] = new NotificationChannel(
					data[i].channelId,
					data[i].channelName,
					NotificationManager.IMPORTANCE_HIGH
				);

				channels[i].setDescription(data[i].channelDescription);

				channels[i].setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			}

			notificationManagerCompat.createNotificationChannels(Arrays.asList(channels));
		}
	}

	/**
	 * Schedule a basic notification to be triggered in the future
	 * 
	 * @param channelId          The channel ID - MUST BE VALID!
	 * @param id                 A unique ID for the notification
	 * @param title              Title of the notification
	 * @param content            Content of the notification
	 * @param triggerTimeSeconds Time from now, in seconds, at which the notification should trigger
	 */
	public void ScheduleBasicNotification(
		String channelId, int id, String title, String content, long triggerTimeSeconds
	)
	{
		Log(false, "Scheduling basic notification with id [" + channelId + "] and title [" + title + "]");

		Intent alarmIntent = CreateBasicAlarmIntent(0, channelId, id, title, content);

		ScheduleOneTimeNotification(alarmIntent, id, triggerTimeSeconds);
	}

	/**
	 * Static overload takes the context and alarm manager as arguments, so it does not depend on
	 * Create having run.
	 */
	public static void ScheduleBasicNotification(
		Context context, AlarmManager alarmManager, String channelId, int id, String title,
		String content, long triggerTimeSeconds
	)
	{
		Log(false, "Scheduling basic notification with id [" + channelId + "] and title [" + title + "]");

		Intent alarmIntent = CreateBasicAlarmIntent(context, 0, channelId, id, title, content);

		ScheduleOneTimeNotification(context, alarmManager, alarmIntent, id, triggerTimeSeconds);
	}

	public void ScheduleBasicNotificationRepeating(
		String channelId, int id, String title, String content, long triggerTimeSeconds, long repeatTimeSeconds
	)
	{
		Log(false, "Scheduling repeating basic notification with id [" + channelId + "] and title [" + title + "]");

		Intent alarmIntent = CreateBasicAlarmIntent(0, channelId, id, title, content);

		ScheduleRepeatingNotification(alarmIntent, id, triggerTimeSeconds, repeatTimeSeconds);
	}

	/**
	 * Schedule an image notification to be triggered in the future
	 * 
	 * @param channelId          The channel ID - MUST BE VALID!
	 * @param id                 A unique ID for the notification
	 * @param title              Title of the notification
	 * @param content            Content of the notification
	 * @param triggerTimeSeconds Time from now, in seconds, at which the notification should trigger
	 * @param imageUrl           URL of the image to download and display
	 */
	public void ScheduleImageNotification(
		String channelId, int id, String title, String content, long triggerTimeSeconds,
		String imageUrl
	)
	{
		Log(false, "Scheduling image notification with id [" + channelId + "] and title [" + title + "]");

		Intent alarmIntent = CreateBasicAlarmIntent(1, channelId, id, title, content).putExtra("Image", imageUrl);

		ScheduleOneTimeNotification(alarmIntent, id, triggerTimeSeconds);
	}

	public void ScheduleImageNotificationRepeating(
		String channelId, int id, String title, String content, long triggerTimeSeconds,
		long repeatTimeSeconds, String imageUrl
	)
	{
		Log(false, "Scheduling repeating image notification with id [" + channelId + "] and title [" + title + "]");

		Intent alarmIntent = CreateBasicAlarmIntent(1, channelId, id, title, content).putExtra("Image", imageUrl);

		ScheduleRepeatingNotification(alarmIntent, id, triggerTimeSeconds, repeatTimeSeconds);
	}

	/**
	 * Schedule a notification which counts down to another notification
	 * 
	 * @param channelId          The channel ID - MUST BE VALID!
	 * @param id                 A unique ID for the notification
	 * @param title              Title of the notification
	 * @param content            Content of the notification
	 * @param triggerTimeSeconds Time from now, in seconds, at which the count down will start
	 * @param secondsUntilEnd    Total seconds from the trigger time before the notification should end
	 * @param removeAtEnd        Should the notification be removed when the countdown triggers
	 * @param contentAtEnd       Content to display at the end of the countdown
	 */
	public void ScheduleCountdownNotification(
		String channelId, int id, String title, String content, long triggerTimeSeconds,
		long secondsUntilEnd, boolean removeAtEnd, String contentAtEnd)
	{
		Log(false, "Scheduling countdown notification with id [" + channelId + "] and title [" + title + "]");

		Intent alarmIntent = CreateBasicAlarmIntent(2, channelId, id, title, content)
			.putExtra("Countdown", secondsUntilEnd)
			.putExtra("RemoveAtCompletion", removeAtEnd)
			.putExtra("ContentAtCompletion", contentAtEnd);

		ScheduleOneTimeNotification(alarmIntent, id, triggerTimeSeconds);
	}

	/**
	 * Schedule a static progress bar notification to be triggered in the future
	 * 
	 * @param channelId          The channel ID - MUST BE VALID!
	 * @param id                 A unique ID for the notification
	 * @param title              Title of the notification
	 * @param content            Content of the notification
	 * @param triggerTimeSeconds Time from now, in seconds, at which the notification should trigger
	 * @param progressPercent    Current progress towards the 100 percent mark
	 */
	public void ScheduleStaticProgressNotification(
		String channelId, int id, String title, String content, long triggerTimeSeconds, float progressPercent)
	{
		Log(false, "Scheduling static progress notification with id [" + channelId + "] and title [" + title + "]");

		Intent alarmIntent = CreateBasicAlarmIntent(3, channelId, id, title, content).putExtra("Progress", progressPercent);

		ScheduleOneTimeNotification(alarmIntent, id, triggerTimeSeconds);
	}

	/**
	 * Schedule a dynamic progress bar notification to be triggered in the future, running over a specific duration time
	 * 
	 * @param channelId          The channel ID - MUST BE VALID!
	 * @param id                 A unique ID for the notification
	 * @param title              Title of the notification
	 * @param content            Content of the notification
	 * @param triggerTimeSeconds Time from now, in seconds, at which the notification should trigger
	 * @param timeSeconds        Total number of seconds from the trigger time before progress reaches 100
	 * @param removeAtEnd        Should the notification be removed when the progress ends
	 * @param contentAtEnd       Content to display at the end of the progression
	 */
	public void ScheduleDynamicProgressNotification(
		String channelId, int id, String title, String content, long triggerTimeSeconds,
		double timeSeconds, boolean removeAtEnd, String contentAtEnd
	)
	{
		Log(false, "Scheduling dynamic progress notification with id [" + id + "] and title [" + title + "]");

		// Example: trigger 60 s and timeSeconds 30.5 give start = now + 60,000 ms and end = start
		// + 30,500 ms. Sub-millisecond fractions are truncated by the cast.
		long startTimeMilliseconds = System.currentTimeMillis() + (triggerTimeSeconds * 1000);
		long endTimeMilliseconds = startTimeMilliseconds + (long) (timeSeconds * 1000.0);

		ScheduleDynamicProgressNotification(channelId, id, title, content, triggerTimeSeconds, startTimeMilliseconds, endTimeMilliseconds, removeAtEnd, contentAtEnd);
	}

	/**
	 * Schedule a dynamic progress bar notification to be triggered in the future
	 * 
	 * @param channelId                   The channel ID - MUST BE VALID!
	 * @param id                          A unique ID for the notification
	 * @param title                       Title of the notification
	 * @param content                     Content of the notification
	 * @param triggerTimeSeconds          Time from now, in seconds, at which the notification should trigger
	 * @param startProgressTimeMilliseconds Absolute time at which progress should start. Can be in the past.
	 * @param endProgressTimeMilliseconds   Absolute time at which progress should end.
	 * @param removeAtEnd                 Should the notification be removed when the progress ends
	 * @param contentAtEnd                Content to display at the end of the progression
	 */
	public void ScheduleDynamicProgressNotification(
		String channelId, int id, String title, String content, long triggerTimeSeconds,
		long startProgressTimeMilliseconds, long endProgressTimeMilliseconds, boolean removeAtEnd,
		String contentAtEnd
	)
	{
		ScheduleDynamicProgressNotification(unityContext, alarmManager, channelId, id, title, content, triggerTimeSeconds, startProgressTimeMilliseconds, endProgressTimeMilliseconds, removeAtEnd, contentAtEnd);
	}

	/**
	 * Static form takes the context and alarm manager explicitly; the instance overloads pass in
	 * the ones stored by Create.
	 */
	public static void ScheduleDynamicProgressNotification(
		Context context, AlarmManager alarmManager, String channelId, int id, String title,
		String content, long triggerTimeSeconds, long startProgressTimeMilliseconds,
		long endProgressTimeMilliseconds, boolean removeAtEnd, String contentAtEnd
	)
	{
		Intent alarmIntent = CreateBasicAlarmIntent(context, 4, channelId, id, title, content)
			.putExtra("ProgressStart", startProgressTimeMilliseconds)
			.putExtra("ProgressEnd", endProgressTimeMilliseconds)
			.putExtra("RemoveAtCompletion", removeAtEnd)
			.putExtra("ContentAtCompletion", contentAtEnd);

		// The notification id doubles as the request code, and FLAG_UPDATE_CURRENT swaps in the
		// new extras. Scheduling again with an id that is already pending replaces that alarm
		// instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
			context, id, alarmIntent,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);

		// If the progress has already started and the trigger is at least 10 seconds away, don't wake the device
		int alarmType =
			(startProgressTimeMilliseconds < System.currentTimeMillis() - 100) && (triggerTimeSeconds >= 10)
			? AlarmManager.RTC
			: AlarmManager.RTC_WAKEUP;

		// canScheduleExactAlarms exists only from API 31, and the version check short-circuits
		// before it on older devices. Without exact-alarm access, set() lets the system defer
		// delivery.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || alarmManager.canScheduleExactAlarms())
		{
			alarmManager.setExact(
				alarmType,
				System.currentTimeMillis() + (triggerTimeSeconds * 1000),
				pendingIntent
			);
		}
		else
		{
			alarmManager.set(
				alarmType,
				System.currentTimeMillis() + (triggerTimeSeconds * 1000),
				pendingIntent
			);
		}
	}

	/**
	 * The posted notification is dismissed first, then any alarm still pending under the same id
	 * is cancelled.
	 */
	public void RemoveNotification(int id)
	{
		notificationManagerCompat.cancel(id);
		
		Intent alarmIntent = new Intent(unityActivity, AVNotificationsAlarmReceiver.class);

		RemoveStagedNotification(id, alarmIntent);
	}

	public void RemoveNotifications(int[] ids)
	{
		// One intent serves every id, since extras play no part in alarm matching.
		Intent alarmIntent = new Intent(unityActivity, AVNotificationsAlarmReceiver.class);

		for (int id : ids)
		{
			notificationManagerCompat.cancel(id);

			RemoveStagedNotification(id, alarmIntent);
		}
	}

	public void RemoveAllNotifications()
	{
		// cancelAll clears every posted notification from this app, not just ids 0 to 99.
		notificationManagerCompat.cancelAll();

		Intent alarmIntent = new Intent(unityContext, AVNotificationsAlarmReceiver.class);

		// Only alarms with ids 0 to 99 are cancelled here. An alarm scheduled with any other id
		// stays pending after this call.
		for (int i = 0; i < 100; i++)
		{
			RemoveStagedNotification(i, alarmIntent);
		}
	}

	public int FromNotification()
	{
		// If the app is opening, check if it was opened by a AVNotif
		Intent newIntent = unityActivity.getIntent();

		if (newIntent != null)
		{
			Bundle bundle = newIntent.getExtras();

			// Checking containsKey first keeps a real id of 0 apart from getInt's default of 0.
			if ((bundle != null) && (bundle.containsKey("NotifId")))
			{
				int notificationId = bundle.getInt("NotifId");

				// Removing the extra means a later call on the same launch intent returns -1, so
				// each launch is reported once.
				unityActivity.getIntent().removeExtra("NotifId");

				return notificationId;
			}
		}

		// If we get here there was no AVNotif
		return -1;
	}

	private void ScheduleOneTimeNotification(Intent alarmIntent, int id, long triggerTimeSeconds)
	{
		ScheduleOneTimeNotification(unityContext, alarmManager, alarmIntent, id, triggerTimeSeconds);
	}

	private static void ScheduleOneTimeNotification(
		Context context, AlarmManager alarmManager, Intent alarmIntent, int id,
		long triggerTimeSeconds
	)
	{
		// Request code is the notification id, so each id holds at most one pending alarm, and the
		// newest call's extras win.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
			context, id, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);

		int alarmType = AlarmManager.RTC_WAKEUP;

		// Example: triggerTimeSeconds 90 fires at now + 90,000 ms. A value of 0 or less fires as
		// soon as the alarm manager allows.
		long triggerTimeMilliseconds = System.currentTimeMillis() + (triggerTimeSeconds * 1000);

		// java.time needs API 26, so the readable trigger time is only logged from Android O on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			Log(false, "Setting notification [" + id + "] to trigger at [" + Instant.ofEpochMilli(triggerTimeMilliseconds).atZone(ZoneId.systemDefault()).toLocalDateTime().toString() + "]");

		// On API 31+ without exact-alarm access this falls back to set(), so the notification may
		// arrive later than asked.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || alarmManager.canScheduleExactAlarms())
		{
			alarmManager.setExact(
				alarmType,
				triggerTimeMilliseconds,
				pendingIntent
			);
		}
		else
		{
			alarmManager.set(
				alarmType,
				triggerTimeMilliseconds,
				pendingIntent
			);
		}
	}

	private void ScheduleRepeatingNotification(
		Intent alarmIntent, int id, long triggerTimeSeconds, long repeatTimeSeconds
	)
	{
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
			unityContext, id, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);

		// Annoyingly this has to be in milliseconds
		long intervalTimeMilliseconds = repeatTimeSeconds * 1000;

		long alarmStartTimeMilliseconds = System.currentTimeMillis() + (triggerTimeSeconds * 1000);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			Log(false, "Setting Repeating notification [" + id + "] to trigger at ["
			+ Instant.ofEpochMilli(alarmStartTimeMilliseconds).atZone(ZoneId.systemDefault()).toLocalDateTime().toString()
			+ "] and repeat every [" + Math.round((intervalTimeMilliseconds / 1000.0) / 60.0)
			+ "] minutes");

		// Same exact-alarm gate as one-time alarms; without access the system may shift each
		// repeat.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || alarmManager.canScheduleExactAlarms())
		{
			alarmManager.setRepeating(
				AlarmManager.RTC_WAKEUP,
				alarmStartTimeMilliseconds,
				intervalTimeMilliseconds,
				pendingIntent
			);
		}
		else
		{
			alarmManager.setInexactRepeating(
				AlarmManager.RTC_WAKEUP,
				alarmStartTimeMilliseconds,
				intervalTimeMilliseconds,
				pendingIntent
			);
		}
	}

	private Intent CreateBasicAlarmIntent(
		int type, String channelId, int id, String title, String content
	)
	{
		return CreateBasicAlarmIntent(unityContext, type, channelId, id, title, content);
	}

	private static Intent CreateBasicAlarmIntent(
		Context context, int type, String channelId, int id, String title, String content
	)
	{
		// Category defaults to -1 when the caller gives none.
		return CreateBasicAlarmIntent(context, type, channelId, id, title, content, -1);
	}

	private static Intent CreateBasicAlarmIntent(
		Context context, int type, String channelId, int id, String title, String content,
		int category
	)
	{
		// Each schedule method picks its own Type: 0 basic, 1 image, 2 countdown, 3 static
		// progress, 4 dynamic progress. The extra keys here are shared by every notification kind.
		return new Intent(context, AVNotificationsAlarmReceiver.class)
			.putExtra("Type", type)
			.putExtra("ChannelId", channelId)
			.putExtra("NotifId", id)
			.putExtra("Title", title)
			.putExtra("Content", content)
			.putExtra("Category", category);
	}

	/**
	 * Alarms match by request code and receiver class, not by extras, so a bare intent to the
	 * receiver with the same id cancels whatever was scheduled under that id. If no alarm exists,
	 * getBroadcast just creates a PendingIntent, and cancelling it does nothing.
	 */
	private void RemoveStagedNotification(int id, Intent alarmIntent)
	{
		// Load pendingIntent into try-catch because it could cause errors due to the alarm not being there when cancel would have got called anyway
		try
		{
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
				unityContext, id, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
			);

			alarmManager.cancel(pendingIntent);
		}
		catch (Exception ignored) {}
	}

	/**
	 * All messages share one tag; isError picks error level over info level.
	 */
	public static void Log(boolean isError, String text)
	{
		if (isError)
			android.util.Log.e("AVNotifications/Native", text);
		else
			android.util.Log.i("AVNotifications/Native", text);
	}
}
