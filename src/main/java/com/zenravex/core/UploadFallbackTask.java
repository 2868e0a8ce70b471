package com.zenravex.core;

import java.io.File;

/**
 * Run once a session's recording is over: sends the chunks that earlier sessions left in the
 * recording folder (a chunk's files are deleted as the server takes them), with the device's
 * current keys.
 */
public class UploadFallbackTask implements Runnable
{
    @Override
    public void run()
    {
        File[] videos = new File(IVUtils.context.getCacheDir(), "ZenraVex").listFiles((dir, name) -> name.endsWith(".mp4"));
        if (videos == null)
        {
            return;
        }

        String currentSession = IVUtils.getPref(IVUtils.SESSION_KEY);
        for (File video : videos)
        {
            // Files are named sessionId_videoId with .mp4, .vtt and .txt.
            String base = video.getPath().substring(0, video.getPath().length() - 4);
            String name = video.getName().substring(0, video.getName().length() - 4);
            int split = name.lastIndexOf('_');
            if (split < 0 || name.substring(0, split).equals(currentSession))
            {
                continue;
            }

            IVUtils.log("Sending a chunk left by an earlier session: " + name);
            UploadPayload payload = new UploadPayload(Analytics.developerKey, Analytics.projectKey, name.substring(0, split), Analytics.deviceId, name.substring(split + 1), true, "");
            boolean sent = ErrorReporter.startUpload(payload)
                    && ErrorReporter.attachVtt(payload, base + ".vtt")
                    && ErrorReporter.attachMetaData(payload, base + ".txt")
                    && ErrorReporter.attachVideo(payload, video.getPath());
            IVUtils.log(sent ? "Sent." : "Not sent; it stays for the next session.");
        }
    }
}
