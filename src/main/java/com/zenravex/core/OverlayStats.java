package com.zenravex.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * What a chunk's metadata file holds beside the video: touches, bookmarks, and the device's state
 * sampled once a second. Times are milliseconds from the chunk's first frame.
 */
public final class OverlayStats
{
    /** The game's bookmarks, each a map of "name" and "samples" ({"t", "on"}); kept across chunks. */
    public static ArrayList<HashMap<String, Object>> bookmarks = new ArrayList<>();
    public static boolean isPaused;
    /** The chunk's time as last read by the sampler, every 100 ms; bookmarks are stamped with it. */
    public static float currentTime;
    /** The chunk's time at the last captured frame; touches are stamped with it. */
    public static float elapsedMillis;
    public static boolean recordingActive;

    public final Activity activity;
    /** The share of the frame's width that the picture fills; recordTouch squeezes x into it. */
    public float aspectRatio = 1f;
    public final ArrayList<Object> touches = new ArrayList<>();
    /** Wall-clock time of the chunk's first frame. */
    public long timestamp;
    public boolean firstChunk;
    public final List<HashMap<String, Object>> thermalState = new CopyOnWriteArrayList<>();
    public final List<HashMap<String, Object>> memoryUsage = new CopyOnWriteArrayList<>();
    public final List<HashMap<String, Object>> lowPowerMode = new CopyOnWriteArrayList<>();
    public final List<HashMap<String, Object>> battery = new CopyOnWriteArrayList<>();
    public final List<HashMap<String, Object>> orientation = new CopyOnWriteArrayList<>();
    public final List<HashMap<String, Object>> focus = new CopyOnWriteArrayList<>();
    public Future<?> samplingTask;

    private ScheduledExecutorService sampler;
    private int ticks;

    public OverlayStats(Activity activity)
    {
        this.activity = activity;
    }

    /** Starts a chunk: clears what the last one gathered and starts sampling afresh. */
    public void reset()
    {
        touches.clear();
        thermalState.clear();
        memoryUsage.clear();
        lowPowerMode.clear();
        battery.clear();
        orientation.clear();
        focus.clear();
        timestamp = System.currentTimeMillis();
        elapsedMillis = 0f;
        currentTime = 0f;
        ticks = 0;
        recordingActive = true;

        if (samplingTask != null)
        {
            samplingTask.cancel(false);
        }
        if (sampler == null)
        {
            sampler = Executors.newSingleThreadScheduledExecutor();
        }
        samplingTask = sampler.scheduleAtFixedRate(this::sample, 0, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * A later chunk carries each bookmark's latest state over to its start (t 0) and drops the
     * samples of the chunks before; the first chunk keeps them all.
     */
    public void setFirstChunk(boolean first)
    {
        firstChunk = first;
        if (first)
        {
            return;
        }

        for (HashMap<String, Object> bookmark : bookmarks)
        {
            ArrayList<Object> samples = (ArrayList<Object>) bookmark.get("samples");
            if (samples == null || samples.isEmpty())
            {
                continue;
            }
            HashMap<String, Object> latest = (HashMap<String, Object>) samples.get(samples.size() - 1);
            latest.put("t", 0L);
            samples.clear();
            samples.add(latest);
        }
    }

    private void sample()
    {
        currentTime = elapsedMillis;
        if (ticks++ % 10 != 0)
        {
            return;
        }

        long t = (long) currentTime;
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        add(thermalState, t, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? power.getCurrentThermalStatus() : 0);
        add(lowPowerMode, t, power.isPowerSaveMode());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        add(memoryUsage, t, (memory.totalMem - memory.availMem) / 1048576L);

        BatteryManager batteryManager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        add(battery, t, batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        add(orientation, t, activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
        add(focus, t, activity.hasWindowFocus());
    }

    private static void add(List<HashMap<String, Object>> series, long t, Object value)
    {
        HashMap<String, Object> sample = new HashMap<>();
        sample.put("t", t);
        sample.put("v", value);
        series.add(sample);
    }
}
