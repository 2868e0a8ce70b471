package com.zenravex.core;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/** One encoded frame of silence and the format of its track, written again and again as a recording's sound. */
public final class SilentAudioFrames
{
    public MediaFormat format;
    public ByteBuffer data;
    public int bufferSize;
    public int flags;
}
