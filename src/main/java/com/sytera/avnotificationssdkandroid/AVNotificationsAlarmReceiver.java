/*
 * Turns alarm broadcasts into posted notifications. onReceive checks the notification permission
 * and reads the integer "Type" extra, then hands the intent to one of six handlers: basic, image,
 * countdown, static progress, self-updating progress, or removal. Each display handler reads its
 * extras through SafeExtra and gives up with a log when a required one is missing. It builds the
 * shared title, text, tap action, icons and category in GetBasicNotificationData, adds a style and
 * posts through the cached NotificationManagerCompat. The countdown and dynamic-progress handlers
 * also schedule later alarms. onReceive must set unityContext and the manager before any handler
 * runs.
 */
package com.sytera.avnotificationssdkandroid;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class AVNotificationsAlarmReceiver extends BroadcastReceiver
{
    // -------------------------------------------------------------------------------------
    static class SafeExtra<T>
    {
        /**
         * Wraps one Intent extra so handlers can check for absence instead of catching errors.
         * hasValue means the key is present in the extras, even when the stored value is null.
         */
        public final boolean hasValue;
        /**
         * Stays null when hasValue is false, so callers check hasValue before unboxing it.
         */
        public T value;

        /**
         * The cast to T is erased at runtime, so a wrong-typed extra does not fail here. It fails
         * with a ClassCastException where the caller first uses value as its declared type, for
         * example unboxing an Integer.
         */
        @SuppressWarnings("unchecked")
        public SafeExtra(Intent intent, String key)
        {
            boolean result;
            // A null intent, or a null or empty key, counts as no value rather than an error.
            if (intent != null && key != null && !key.isEmpty())
            {
                Bundle extras = intent.getExtras();
                // containsKey is used rather than a null check, so a key stored with a null value
                // still counts as present. This is why some handlers also null-check value.
                result = extras != null && extras.containsKey(key);
                if (result)
                {
                    value = (T)extras.get(key);
                }
            }
            else
            {
                result = false;
            }

            hasValue = result;
        }

        /**
         * Returns true as soon as any given extra lacks a value. With no arguments the loop never
         * runs and the result is false.
         */
        public static boolean IsEmpty(SafeExtra<?>... extras)
        {
            for (SafeExtra<?> extra : extras)
            {
                if (!extra.hasValue)
                {
                    return true;
                }
            }
            return false;
        }
    }

    // -------------------------------------------------------------------------------------

    private Context unityContext;
    /**
     * Created lazily in onReceive and reused by every handler on later broadcasts to this same
     * receiver instance.
     */
    private NotificationManagerCompat notificationManagerCompat = null;

    // -------------------------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: onReceive");
        // Stored in a field because every handler and helper below builds, loads resources and
        // schedules through this context.
        unityContext = context;

        // If trying to create notification but lack permission, fail
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ActivityCompat.checkSelfPermission(unityContext, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        {
            // This return is silent and comes before the type is read. Without the permission,
            // even a type 5 removal request does nothing.
            return;
        }

        // Type is the only extra needed to dispatch. Each handler then reads and validates its own
        // extras.
        SafeExtra<Integer> type = new SafeExtra<Integer>(intent, "Type");
        if (!type.hasValue)
        {
            AVNotificationsManager.Log(true, "Could not read type for notification. Not triggering");
            return;
        }
        AVNotificationsManager.Log(false, "AlarmReceiver: onReceive: type = " + type.value);

        // This must be set before dispatch because every handler posts or cancels through it.
        if (notificationManagerCompat == null)
        {
            notificationManagerCompat = NotificationManagerCompat.from(unityContext);
        }

        // Type codes: 0 basic, 1 big image, 2 countdown timer, 3 fixed progress bar, 4 time-driven
        // progress bar, 5 cancel by id. Any other value is only logged.
        if (type.value == 0)
        {
            ShowBasicNotification(intent);
        }
        else if (type.value == 1)
        {
            ShowImageNotification(intent);
        }
        else if (type.value == 2)
        {
            ShowCountdownNotification(intent);
        }
        else if (type.value == 3)
        {
            ShowStaticProgressNotification(intent);
        }
        else if (type.value == 4)
        {
            ShowDynamicProgressNotification(intent);
        }
        else if (type.value == 5)
        {
            RemoveExistingNotification(intent);
        }
        else
        {
            AVNotificationsManager.Log(true,
                "AlarmReceiver: onReceive: Could not find valid notification function for type " + type.value);
        }
    }

    // -------------------------------------------------------------------------------------

    private void ShowBasicNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowBasicNotification");

        // All five extras are required. Category may be -1, which GetBasicNotificationData treats
        // as no category.
        SafeExtra<Integer> notifId = new SafeExtra<>(intent, "NotifId");
        SafeExtra<String> channelId = new SafeExtra<>(intent, "ChannelId");
        SafeExtra<String> title = new SafeExtra<>(intent, "Title");
        SafeExtra<String> content = new SafeExtra<>(intent, "Content");
        SafeExtra<Integer> category = new SafeExtra<>(intent, "Category");
        if (SafeExtra.IsEmpty(notifId, channelId, title, content, category))
        {
            AVNotificationsManager.Log(true,
                "Could not show Basic Notification as one or more of the intent extras was invalid!");
            return;
        }

        Notification.Builder builder = GetBasicNotificationData(
            notifId.value,
            channelId.value,
            title.value,
            content.value,
            category.value);

        // Apply Big Text Style
        builder.setStyle(new Notification.BigTextStyle().bigText(content.value));

        // Notify
        notificationManagerCompat.notify(notifId.value, builder.build());
    }

    // -------------------------------------------------------------------------------------

    private void ShowImageNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowImageNotification");

        SafeExtra<Integer> notifId = new SafeExtra<Integer>(intent, "NotifId");
        SafeExtra<String> channelId = new SafeExtra<String>(intent, "ChannelId");
        SafeExtra<String> title = new SafeExtra<String>(intent, "Title");
        SafeExtra<String> content = new SafeExtra<String>(intent, "Content");
        SafeExtra<Integer> category = new SafeExtra<Integer>(intent, "Category");
        SafeExtra<String> image = new SafeExtra<String>(intent, "Image");
        if (SafeExtra.IsEmpty(notifId, channelId, title, content, category, image))
        {
            AVNotificationsManager.Log(true,
                "Could not show Image Notification as one or more of the intent extras was invalid!");
            return;
        }

        // Needed because IsEmpty only checks key presence, and an "Image" key stored with a null
        // value would otherwise reach the resource lookup.
        if (image.value == null)
        {
            AVNotificationsManager.Log(true, "Cannot create Image notification when Image name is null!");
            return;
        }

        // GetIcon looks the name up as a mipmap and then as a drawable, and returns null when
        // neither exists.
        Object largeResource = GetIcon(image.value);
        if (largeResource == null)
        {
            AVNotificationsManager.Log(true,
                "Cannot create Image notification because the intended Image resource cannot be found!");
            return;
        }

        // Get standard notification fields
        Notification.Builder builder = GetBasicNotificationData(
            notifId.value,
            channelId.value,
            title.value,
            content.value,
            category.value);

        // Create big image style
        Notification.BigPictureStyle style = new Notification.BigPictureStyle();
        if (largeResource instanceof Icon)
        {
            // Icon-based bigPicture exists only from Android 12. Older versions need a Bitmap,
            // which is taken from the loaded drawable, or drawn from it when it is a vector,
            // shape or adaptive drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                style.bigPicture((Icon) largeResource);
            }
            else
            {
                @SuppressLint("UseCompatLoadingForDrawables")
                Drawable drawable = ((Icon)largeResource).loadDrawable(unityContext);
                Bitmap bitmap;
                if (drawable instanceof BitmapDrawable)
                {
                    bitmap = ((BitmapDrawable)drawable).getBitmap();
                }
                else
                {
                    // Vector, shape and adaptive drawables may report an intrinsic size of -1.
                    // Math.max turns that into at least 1x1 so createBitmap does not reject the
                    // size.
                    bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    drawable.draw(new Canvas(bitmap));
                }
                style.bigPicture(bitmap);
            }
        }
        else
        {
            style.bigPicture((Bitmap) largeResource);
        }
        // Clears the large icon in the expanded view so only the big picture shows once the
        // notification is opened.
        style.bigLargeIcon((Bitmap) null);
        builder.setStyle(style);

        // Notify of the builder
        notificationManagerCompat.notify(notifId.value, builder.build());
    }

    // -------------------------------------------------------------------------------------

    public void ShowCountdownNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowCountdownNotification");

        SafeExtra<Integer> notifId = new SafeExtra<Integer>(intent, "NotifId");
        SafeExtra<String> channelId = new SafeExtra<String>(intent, "ChannelId");
        SafeExtra<String> title = new SafeExtra<String>(intent, "Title");
        SafeExtra<String> content = new SafeExtra<String>(intent, "Content");
        SafeExtra<Integer> category = new SafeExtra<Integer>(intent, "Category");
        // Countdown is a number of seconds. It is multiplied by 1000 below wherever milliseconds
        // are needed.
        SafeExtra<Long> countdown = new SafeExtra<Long>(intent, "Countdown");
        SafeExtra<String> contentAtCompletion = new SafeExtra<String>(intent, "ContentAtCompletion");
        SafeExtra<Boolean> removeAtCompletion = new SafeExtra<Boolean>(intent, "RemoveAtCompletion");
        // ContentAtCompletion and RemoveAtCompletion are optional and are not part of this check.
        if (SafeExtra.IsEmpty(notifId, channelId, title, content, category, countdown))
        {
            AVNotificationsManager.Log(true,
                "Could not show Countdown Notification as one or more of the intent extras was invalid!");
            return;
        }

        Notification.Builder builder = GetBasicNotificationData(
            notifId.value,
            channelId.value,
            title.value,
            content.value,
            category.value);
        builder.setStyle(new Notification.BigTextStyle().bigText(content.value));
        // With the chronometer on, the shown time counts from the builder's "when". On Android 7
        // and later it counts down toward it, on older versions it counts up.
        builder.setUsesChronometer(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            builder.setChronometerCountDown(true);
        }

        // A countdown of 90 seconds gives now + 90000 ms. The same instant becomes the chronometer
        // target and the removal alarm time.
        long endTime = System.currentTimeMillis() + countdown.value * 1000;
        builder.setWhen(endTime);

        AlarmManager alarmManager = (AlarmManager)unityContext.getSystemService(Context.ALARM_SERVICE);

        // Removal takes precedence. When RemoveAtCompletion is true, ContentAtCompletion is
        // ignored even if it is present.
        if (removeAtCompletion.hasValue && removeAtCompletion.value)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // On Android 8 and later the system dismisses the notification itself once this
                // many milliseconds have passed, so no alarm is needed.
                builder.setTimeoutAfter(countdown.value * 1000);
            }
            else
            {
                // Type 5 removes the existing notification
                Intent alarmIntent = new Intent(unityContext, AVNotificationsAlarmReceiver.class);
                alarmIntent.putExtra("Type", 5);
                alarmIntent.putExtra("NotifId", notifId.value);

                // The request code is the notification id, and extras do not distinguish
                // PendingIntents. A later countdown for the same id therefore gets the same
                // PendingIntent, with its extras updated, and replaces the earlier removal alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(unityContext, notifId.value, alarmIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                // RTC_WAKEUP with an exact time lets the type 5 broadcast arrive at endTime even
                // if the device is asleep.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, endTime, pendingIntent);
            }
        }
        else if (contentAtCompletion.hasValue && contentAtCompletion.value != null)
        {
            // Schedules a basic notification with the same id and title, showing the completion
            // text, to fire after the same number of seconds.
            AVNotificationsManager.ScheduleBasicNotification(unityContext, alarmManager,
                channelId.value, notifId.value, title.value, contentAtCompletion.value, countdown.value);
        }

        notificationManagerCompat.notify(notifId.value, builder.build());
    }

    // -------------------------------------------------------------------------------------

    public void ShowStaticProgressNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowStaticProgressNotification");

        SafeExtra<Integer> notifId = new SafeExtra<Integer>(intent, "NotifId");
        SafeExtra<String> channelId = new SafeExtra<String>(intent, "ChannelId");
        SafeExtra<String> title = new SafeExtra<String>(intent, "Title");
        SafeExtra<String> content = new SafeExtra<String>(intent, "Content");
        SafeExtra<Integer> category = new SafeExtra<Integer>(intent, "Category");
        SafeExtra<Float> progress = new SafeExtra<Float>(intent, "Progress");
        if (SafeExtra.IsEmpty(notifId, channelId, title, content, category, progress))
        {
            AVNotificationsManager.Log(true,
                "Could not show Static Progress Notification as one or more of the intent extras was invalid!");
            return;
        }

        // Get standard notification fields
        Notification.Builder builder = GetBasicNotificationData(
            notifId.value,
            channelId.value,
            title.value,
            content.value,
            category.value);
        builder.setStyle(new Notification.BigTextStyle().bigText(content.value));

        // Set the progress bar
        int percentProgress = (int)(progress.value * 100);
        // Progress is a fraction: 0.456 becomes 45 (the cast truncates), 1.2 becomes 120 and is
        // clamped to 100, and -0.1 becomes -10 and is clamped to 0.
        if (percentProgress < 0)
        {
            percentProgress = 0;
        }
        else if (percentProgress > 100)
        {
            percentProgress = 100;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // The percentage is shown as sub text only on Android 7 and later, matching the other
            // progress handler.
            builder.setSubText(percentProgress + "%");
        }
        // A determinate bar out of 100, so the clamped percentage maps directly onto it.
        builder.setProgress(100, percentProgress, false);

        notificationManagerCompat.notify(notifId.value, builder.build());
    }

    /**
     * Progress here comes from wall-clock time between ProgressStart and ProgressEnd, both epoch
     * milliseconds. Each call posts the current state and then schedules itself again, at most 10
     * seconds later, until the end time is reached.
     */
    public void ShowDynamicProgressNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowDynamicProgressNotification");

        SafeExtra<Integer> notifId = new SafeExtra<Integer>(intent, "NotifId");
        SafeExtra<String> channelId = new SafeExtra<String>(intent, "ChannelId");
        SafeExtra<String> title = new SafeExtra<String>(intent, "Title");
        SafeExtra<String> content = new SafeExtra<String>(intent, "Content");
        SafeExtra<Integer> category = new SafeExtra<Integer>(intent, "Category");
        SafeExtra<Long> progressStart = new SafeExtra<Long>(intent, "ProgressStart");
        SafeExtra<Long> progressEnd = new SafeExtra<Long>(intent, "ProgressEnd");
        SafeExtra<String> contentAtCompletion = new SafeExtra<String>(intent, "ContentAtCompletion");
        SafeExtra<Boolean> removeAtCompletion = new SafeExtra<Boolean>(intent, "RemoveAtCompletion");
        if (SafeExtra.IsEmpty(notifId, channelId, title, content, category, progressStart, progressEnd))
        {
            AVNotificationsManager.Log(true,
                "Could not show Dynamic Progress Notification as one or more of the intent extras was invalid!");
            return;
        }

        // Get standard notification fields
        Notification.Builder builder = GetBasicNotificationData(
            notifId.value,
            channelId.value,
            title.value,
            content.value,
            category.value);
        builder.setStyle(new Notification.BigTextStyle().bigText(content.value));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            builder.setUsesChronometer(true);
            builder.setChronometerCountDown(true);
            // The chronometer counts down to ProgressEnd, so the remaining time keeps ticking
            // between the coarser progress-bar updates.
            builder.setWhen(progressEnd.value);
        }

        // Set the progress bar

        long currentTime = System.currentTimeMillis();
        long startTime = progressStart.value;
        long endTime = progressEnd.value;
        // The numerator is cast to float, so this is float division and cannot throw. For start 0,
        // end 60000 and now 15000 it gives 0.25, which becomes 25 percent.
        float percentDone = (float)(currentTime - startTime) / (endTime - startTime);
        int percentProgress = (int)(percentDone * 100);
        if (percentProgress < 0)
        {
            percentProgress = 0;
        }
        else if (percentProgress > 100)
        {
            percentProgress = 100;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            builder.setSubText(percentProgress + "%");
        }
        builder.setProgress(100, percentProgress, false);
        // Rounds the remaining time up to whole seconds. 12500 ms left gives 13, and 300 ms left
        // gives 1.
        long sTillCompletion = (long) Math.ceil((progressEnd.value - currentTime)/1000.0);
        // Only alert once unless fewer than 10 seconds remain
        builder.setOnlyAlertOnce(sTillCompletion >= 10);

        // Stop and clean up if >= 100
        if (percentProgress >= 100)
        {
            // Only key presence is checked, so a null completion text is passed to bigText as is.
            if (contentAtCompletion.hasValue)
            {
                builder.setStyle(new Notification.BigTextStyle().bigText(contentAtCompletion.value));
            }
            if (removeAtCompletion.hasValue && removeAtCompletion.value)
            {
                // Cancel instead of notify, and stop the function
                notificationManagerCompat.cancel(notifId.value);
                // Returning here skips both the notify and the rescheduling, so the update loop
                // ends with the notification removed.
                return;
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    // On completion the chronometer is turned off so the finished notification no
                    // longer shows a running timer.
                    builder.setUsesChronometer(false);
                    builder.setWhen(progressEnd.value);
                }
            }
        }

        // Actually emit the notification
        notificationManagerCompat.notify(notifId.value, builder.build());

        // Stop here if finishing
        if (percentProgress >= 100)
        {
            // A finished notification must not schedule another update, or the loop would keep
            // firing after the end time.
            return;
        }

        // Schedule next update for itself
        AlarmManager alarmManager = (AlarmManager)unityContext.getSystemService(Context.ALARM_SERVICE);
        // Caps the delay at 10 seconds. With 13 seconds left the next update comes in 10, and with
        // 4 left it comes in 4, landing on the end time.
        long nextUpdate = sTillCompletion > 10 ? 10 : sTillCompletion;
        // Passes both optional completion settings on, with false and null for absent extras, so
        // the rescheduled update behaves the same at completion.
        AVNotificationsManager.ScheduleDynamicProgressNotification(unityContext, alarmManager, channelId.value, notifId.value,
            title.value, content.value, nextUpdate, progressStart.value, progressEnd.value, removeAtCompletion.hasValue ? removeAtCompletion.value : false, contentAtCompletion.hasValue ? contentAtCompletion.value : null);
    }

    /**
     * Target of the type 5 alarm that the countdown handler schedules on versions before Android
     * 8. An intent without NotifId is ignored.
     */
    private void RemoveExistingNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: RemoveExistingNotification");

        SafeExtra<Integer> notifId = new SafeExtra<Integer>(intent, "NotifId");
        if (notifId.hasValue)
        {
            notificationManagerCompat.cancel(notifId.value);
        }
    }

    // -------------------------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    private Notification.Builder GetBasicNotificationData(int id, String channelId, String title,
        String content, int category)
    {
        // -1 means no category
        if (category != -1)
        {
            // Any id other than -1 is mapped, and ids with no match fall back to the reminder
            // category.
            return GetBasicNotificationData(id, channelId, title, content)
                .setCategory(GetCategoryFromId(category));
        }
        else
        {
            return GetBasicNotificationData(id, channelId, title, content);
        }
    }

    /**
     * Builds the fields shared by all notification types: title, text, maximum priority,
     * auto-cancel, public lock-screen visibility, a tap action that opens the app, and icons.
     */
    @SuppressLint("MissingPermission")
    private Notification.Builder GetBasicNotificationData(int id, String channelId, String title, String content)
    {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id is only used from Android 8. On older versions the priority set below
            // controls how the notification is shown instead.
            builder = new Notification.Builder(unityContext, channelId);
        }
        else
        {
            builder = new Notification.Builder(unityContext);
        }

        // Set title and content
        builder.setContentTitle(title).
            setContentText(content).
            setPriority(Notification.PRIORITY_MAX).
            setAutoCancel(true);

        // Show on lock screen
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // Set the app to open on selection, using the app's launch intent
        // with our notification id added to it
        String pkgName = unityContext.getPackageName();
        // The app's launcher intent carries the notification id back to the app as the "NotifId"
        // extra when the user taps the notification.
        Intent intent = unityContext.getPackageManager().getLaunchIntentForPackage(pkgName);
        intent.putExtra("NotifId", id);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the launched activity instead
        // of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the notification id and CANCEL_CURRENT replaces any earlier
        // PendingIntent for that id, so the tap always carries this notification's extras.
        builder.setContentIntent(PendingIntent.getActivity(unityContext, id, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));

        // Add icons
        Object largeResource, smallResource;
        // A resource named notification_icon_small is used when present. Otherwise the lookup
        // yields 0 and the application's own icon is used, so a small icon is always set.
        smallResource = GetIcon("notification_icon_small");
        if (smallResource != null)
        {
            builder.setSmallIcon((Icon)smallResource);
        }
        else
        {
            int smallId = GetResourceId("notification_icon_small");
            builder.setSmallIcon(smallId == 0 ? unityContext.getApplicationInfo().icon : smallId);
        }

        // The large icon is optional and is only set when a notification_icon_large resource
        // exists.
        largeResource = GetIcon("notification_icon_large");
        if (largeResource != null)
        {
            if (largeResource instanceof Icon)
            {
                builder.setLargeIcon((Icon) largeResource);
            }
            else
            {
                builder.setLargeIcon((Bitmap) largeResource);
            }
        }

        return builder;
    }

    // -------------------------------------------------------------------------------------

    private Object GetIcon(String name)
    {
        // A resource id of 0 means not found, and this is reported as null so callers can fall
        // back.
        int resourceId = GetResourceId(name);
        if (resourceId == 0)
        {
            return null;
        }

        return Icon.createWithResource(unityContext, resourceId);
    }

    /**
     * Returns 0 for a null name or a failed lookup. 0 is never a valid resource id, so callers
     * treat it as not found.
     */
    private int GetResourceId(String name)
    {
        if (name == null)
        {
            return 0;
        }

        // Some resources cannot be looked up this way, so the failure is caught
        try
        {
            Resources resources = unityContext.getResources();
            if (resources == null)
            {
                return 0;
            }

            // Mipmap is searched before drawable, so a name present in both resolves to the
            // mipmap.
            int resourceId = resources.getIdentifier(name, "mipmap", unityContext.getPackageName());
            if (resourceId == 0)
            {
                resourceId = resources.getIdentifier(name, "drawable", unityContext.getPackageName());
            }
            return resourceId;
        }
        catch (Resources.NotFoundException ignored)
        {
            return 0;
        }
    }

    // -------------------------------------------------------------------------------------

    private String GetCategoryFromId(int category)
    {
        // Maps the numeric category ids sent with the request to platform category strings.
        switch (category)
        {
            // This case is used by the fallback below. GetBasicNotificationData never passes -1
            // here, since it skips setting a category for that value.
            case -1:
                return NotificationCompat.CATEGORY_REMINDER;
            case 0:
                return NotificationCompat.CATEGORY_ALARM;
            case 1:
                return NotificationCompat.CATEGORY_CALL;
            case 2:
                return NotificationCompat.CATEGORY_EMAIL;
            case 3:
                return NotificationCompat.CATEGORY_ERROR;
            case 4:
                return NotificationCompat.CATEGORY_EVENT;
            case 5:
                return NotificationCompat.CATEGORY_LOCATION_SHARING;
            case 6:
                return NotificationCompat.CATEGORY_MESSAGE;
            case 7:
                return NotificationCompat.CATEGORY_MISSED_CALL;
            case 8:
                return NotificationCompat.CATEGORY_NAVIGATION;
            case 9:
                return NotificationCompat.CATEGORY_PROGRESS;
            case 10:
                return NotificationCompat.CATEGORY_PROMO;
            case 11:
                return NotificationCompat.CATEGORY_RECOMMENDATION;
            case 13:
                return NotificationCompat.CATEGORY_SERVICE;
            case 14:
                return NotificationCompat.CATEGORY_SOCIAL;
            case 15:
                return NotificationCompat.CATEGORY_STATUS;
            case 16:
                return NotificationCompat.CATEGORY_STOPWATCH;
            case 17:
                return NotificationCompat.CATEGORY_SYSTEM;
            case 18:
                return NotificationCompat.CATEGORY_TRANSPORT;
            case 19:
                return NotificationCompat.CATEGORY_WORKOUT;
        }

        // Fallback is the default
        return GetCategoryFromId(-1);
    }

    // -------------------------------------------------------------------------------------
}
