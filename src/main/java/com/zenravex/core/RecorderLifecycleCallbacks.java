/*
 * Lifecycle callbacks that act only for the recorder's own activity, compared by identity. Pause
 * and resume set the paused flag on both the recorder and OverlayStats. Destruction stops the
 * recording.
 */
package com.zenravex.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the recorder's activity: a pause marks the frames and bookmarks as paused until it
 * resumes, and its destruction ends the recording with the chunk so far.
 */
public final class RecorderLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    private final ScreenRecorder recorder;

    public RecorderLifecycleCallbacks(ScreenRecorder recorder)
    {
        this.recorder = recorder;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // These callbacks receive the events of every activity in the application, so this
        // identity check ignores all others.
        if (activity == recorder.activity)
        {
            // Both flags are set together so the recorder and OverlayStats agree on whether
            // playback is paused.
            recorder.paused = true;
            OverlayStats.isPaused = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        if (activity == recorder.activity)
        {
            recorder.paused = false;
            OverlayStats.isPaused = false;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        if (activity == recorder.activity)
        {
            // Stops here, while the recorder still holds this activity, passing the
            // surface-destroyed reason.
            recorder.stopRecording(ScreenRecorder.SURFACE_DESTROYED);
        }
    }

    /**
     * Creation, start, stop and state saving change nothing for the recorder.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }
}
