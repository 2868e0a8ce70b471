package com.zenravex.core;

import android.view.ViewTreeObserver;

/** Tells the recorder when the game's window gains or loses focus; frames without it carry a notice. */
public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener
{
    private final ScreenRecorder recorder;

    public WindowFocusListener(ScreenRecorder recorder)
    {
        this.recorder = recorder;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        recorder.hasWindowFocus = hasFocus;
    }
}
