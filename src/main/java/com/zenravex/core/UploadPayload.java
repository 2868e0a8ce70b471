package com.zenravex.core;

/** Who a recorded chunk belongs to, sent with each of its files. */
public final class UploadPayload
{
    public final String developerKey;
    public final String projectKey;
    public final String sessionId;
    public final String deviceId;
    public final String videoId;
    /** True for the session's last chunk. */
    public final boolean finalUpload;
    public final String encoderName;

    public UploadPayload(String developerKey, String projectKey, String sessionId, String deviceId, String videoId, boolean finalUpload, String encoderName)
    {
        this.developerKey = developerKey;
        this.projectKey = projectKey;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.videoId = videoId;
        this.finalUpload = finalUpload;
        this.encoderName = encoderName;
    }
}
