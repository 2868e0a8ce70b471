package com.zenravex.core;

import android.graphics.Path;

/** One finger's stroke on the recording, kept for a while after it lifts. */
public final class TouchPoint
{
    /** How many drawn frames a lifted touch stays; prepareRecording sets it from the frame rate. */
    public static int lifetimeFrames = 16;

    public final int pointerId;
    public final Path path = new Path();
    public float x;
    public float y;
    /** False once the finger has lifted. */
    public boolean active = true;
    public int remainingFrames;

    public TouchPoint(int pointerId)
    {
        this.pointerId = pointerId;
    }
}
