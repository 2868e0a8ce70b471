package com.zenravex.core;

/** The current session's recording settings; the server's session data replaces these defaults. */
public class ResolutionConfig
{
    public int frameRate = 30;
    public int bitrate = 800000;
    public int chunkSeconds = 60;
    public int maxSeconds = 150;
}
