package com.zenravex.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Uploads one recorded chunk from the input data the recorder gives it; tried again later when the server does not take it all. */
public class UploadWorker extends Worker
{
    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        Data input = getInputData();
        UploadPayload payload = new UploadPayload(input.getString("DeveloperKey"), input.getString("ProjectKey"), input.getString("SessionId"), input.getString("DeviceId"), input.getString("videoId"), input.getBoolean("FinalUpload", false), input.getString("Encoder"));

        boolean sent = ErrorReporter.startUpload(payload)
                && ErrorReporter.attachVtt(payload, input.getString("vttPath"))
                && ErrorReporter.attachMetaData(payload, input.getString("metaData"))
                && ErrorReporter.attachVideo(payload, input.getString("filePath"));
        return sent ? Result.success() : Result.retry();
    }
}
