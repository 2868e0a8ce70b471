package com.zenravex.core;

import android.view.SurfaceHolder;

/** Tells the recorder whether the game's surface can be copied; without it the last frame is reused. */
public final class RecorderSurfaceCallback implements SurfaceHolder.Callback
{
    private final ScreenRecorder recorder;

    public RecorderSurfaceCallback(ScreenRecorder recorder)
    {
        this.recorder = recorder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        recorder.surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        recorder.surfaceReady = false;
    }
}
