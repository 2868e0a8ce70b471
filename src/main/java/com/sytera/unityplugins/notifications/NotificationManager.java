/*
 * Opens the app's store page and schedules or cancels alarms that broadcast to AlarmReceiver with
 * a title and message. getInstance attaches one headless fragment per activity, and the static
 * mActivity gives the package name, the context for intents and the alarm service. Each alarm's
 * PendingIntent uses request code 192834 plus an offset, so startNotification and
 * clearNotifications refer to the same alarms.
 */
package com.sytera.unityplugins.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class NotificationManager extends Fragment
{


    private static Activity mActivity;
    private static NotificationManager instance;

    public static NotificationManager getInstance(Activity root)
    {
        Log.v("NotificationManager", "NotificationManager getInstance");

        // A recreated activity gets a fragment of its own, so the destroyed one is let go.
        if (instance == null || mActivity != root)
        {
            mActivity = root;
            FragmentManager fm = root.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            instance = new NotificationManager();
            ft.add(instance, "NotificationManager");
            instance.setup();
            ft.commit();
        }

        return instance;
    }


    private void setup()
    {


    }

    /**
     * Tries the market: link first; if no app handles it, the web store address is tried, and if
     * that also fails a short toast tells the player.
     */
    public void openStoreToRate()
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())));

        } catch (ActivityNotFoundException anfe) {

            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName())));
            }
            catch (android.content.ActivityNotFoundException anfe2)
            {

                Toast.makeText(mActivity, "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * appUrl is put in the id query parameter as given, so it must be a package name and not a
     * full link; the fallbacks match openStoreToRate.
     */
    public void openStoreToApp(final String appUrl)
    {

        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appUrl)));
        } catch (ActivityNotFoundException anfe) {

            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appUrl)));
            }
            catch (android.content.ActivityNotFoundException anfe2)
            {

                Toast.makeText(mActivity, "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void clearNotifications()
    {
        // request codes are 192834 plus the notification offset
        for (int i=0;i<4;i++)
        {
            System.out.println("notification cancel");
            // The PendingIntent matches the one startNotification made because the request code
            // and target are the same; extras are not part of the match.
            AlarmManager alarmManager = (AlarmManager) mActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            Intent alarmIntent = new Intent(mActivity, AlarmReceiver.class);
            // The loop covers offsets 0 to 3, codes 192834 to 192837; alarms set with any other
            // offset stay scheduled.
            PendingIntent sender = PendingIntent.getBroadcast(mActivity, 192834 + i , alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            try
            {
                // Any exception from cancel is ignored, and the loop goes on to the next code.
                alarmManager.cancel(sender);
            }
            catch (Exception e)
            {
            }
        }
    }

    public void startNotification(String timeTxt, String title, String contents, int offset)
    {
        System.out.println("notification start");


        // time is given in seconds
        long time = Long.parseLong(timeTxt);

        Intent alarmIntent = new Intent(mActivity, AlarmReceiver.class);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("message", contents);

        // FLAG_UPDATE_CURRENT puts the new title and message on an existing PendingIntent with the
        // same offset, so the alarm set below replaces the earlier one.
        PendingIntent sender = PendingIntent.getBroadcast(mActivity, 192834 + offset, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)mActivity.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP takes wall-clock milliseconds, so the seconds are multiplied by 1000; for
        // example "100" becomes 100000.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time * 1000, sender);

    }

}
