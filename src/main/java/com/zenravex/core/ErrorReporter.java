package com.zenravex.core;

import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The telemetry server's client: JSON fields, error reports and the upload of recorded chunks.
 */
public final class ErrorReporter
{
    private static final String TAG = "ZenraVex.Core";

    /**
     * System property naming another server (scheme, host and port, e.g. http://127.0.0.1:8080)
     * that every request goes to instead, with its path kept.
     */
    public static final String SERVER_PROPERTY = "zenravex.server";

    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    public static final OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(chain ->
    {
        Request request = chain.request();
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.isEmpty())
        {
            HttpUrl target = HttpUrl.get(server);
            request = request.newBuilder().url(request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build()).build();
        }
        return chain.proceed(request);
    }).build();

    private ErrorReporter()
    {
    }

    /** "name":"value" with the value escaped, and a comma after it when more fields follow. */
    public static String formatField(String name, String value, boolean more)
    {
        return JSONObject.quote(name) + ":" + JSONObject.quote(value) + (more ? "," : "");
    }

    /** "name":value for a number. */
    public static String formatField(String name, int value, boolean more)
    {
        return JSONObject.quote(name) + ":" + value + (more ? "," : "");
    }

    /** Sends an error message to the server in the background; a failure to send is only logged. */
    public static void report(String developerKey, String projectKey, String deviceId, String sessionId, String message)
    {
        String json = "{" + formatField("developer", developerKey, true) + formatField("project", projectKey, true) + formatField("device", deviceId, true) + formatField("session", sessionId, true) + formatField("sdkVersion", ZenraVex.sdkVersion, true) + formatField("message", message, false) + "}";
        httpClient.newCall(post(developerKey, "/error", RequestBody.create(json, jsonMediaType))).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.e(TAG, "Error report was not sent. " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                response.close();
            }
        });
    }

    /** Announces a recorded chunk; true when the server accepted it. */
    public static boolean startUpload(UploadPayload payload)
    {
        String json = "{" + formatField("developer", payload.developerKey, true) + formatField("project", payload.projectKey, true) + formatField("session", payload.sessionId, true) + formatField("device", payload.deviceId, true) + formatField("video", payload.videoId, true) + formatField("encoder", payload.encoderName, true) + "\"final\":" + payload.finalUpload + "}";
        return execute(post(payload.developerKey, "/video/start", RequestBody.create(json, jsonMediaType)));
    }

    public static boolean attachVtt(UploadPayload payload, String path)
    {
        return attach(payload, "vtt", path, "text/vtt");
    }

    public static boolean attachMetaData(UploadPayload payload, String path)
    {
        return attach(payload, "metadata", path, "application/json");
    }

    public static boolean attachVideo(UploadPayload payload, String path)
    {
        return attach(payload, "video", path, "video/mp4");
    }

    /**
     * Sends one of the chunk's files with the chunk's session and video ids, and deletes it once
     * the server has it. A file that is gone was sent by an earlier try, so it counts as sent.
     */
    private static boolean attach(UploadPayload payload, String part, String path, String type)
    {
        File file = new File(path);
        if (!file.exists())
        {
            IVUtils.log("Upload: " + path + " is already sent.");
            return true;
        }

        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("session", payload.sessionId)
                .addFormDataPart("video", payload.videoId)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get(type)))
                .build();
        boolean sent = execute(post(payload.developerKey, "/video/" + part, body));
        if (sent && !file.delete())
        {
            IVUtils.log("Upload: could not delete " + path);
        }
        return sent;
    }

    private static Request post(String developerKey, String path, RequestBody body)
    {
        return new Request.Builder().url("https://" + developerKey + "poll.telemetry.example" + path).post(body).build();
    }

    /** Sends at once on this thread; true for a successful answer. */
    private static boolean execute(Request request)
    {
        try (Response response = httpClient.newCall(request).execute())
        {
            if (!response.isSuccessful())
            {
                Log.e(TAG, "Upload refused: " + request.url().encodedPath() + ". Code: " + response.code());
            }
            return response.isSuccessful();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e, new StringBuilder("Upload failed: ").append(request.url().encodedPath()).append(". "), TAG);
            return false;
        }
    }
}
