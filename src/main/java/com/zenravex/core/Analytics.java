package com.zenravex.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Who is sending (set by Create) and the events sent to the telemetry server. */
public final class Analytics
{
    public static String appVersion = "Unknown";
    public static String deviceId = "";
    public static String developerKey = "";
    public static String projectKey = "";
    /** Mode 3 leaves stack traces out of error reports and sends no leftover chunks. */
    public static int mode;

    private Analytics()
    {
    }

    /**
     * Sends the event with its parameters, by name, in the background; a failure is only logged.
     * For example, LogEvent("Level", IVParameterName.Value, 3) sends "parameters":{"Value":3}.
     */
    public static void logEvent(String eventName, IVAnalyticsParameter[] params)
    {
        JSONObject parameters = new JSONObject();
        try
        {
            for (IVAnalyticsParameter param : params)
            {
                parameters.put(param.name.name(), param.value);
            }
        }
        catch (JSONException e)
        {
            // Only a float that is not a number fails here.
            Log.e("ZenraVex.Core", "Event " + eventName + " has a parameter that is not a number: " + e.getMessage());
            return;
        }

        String json = "{" + ErrorReporter.formatField("developer", developerKey, true) + ErrorReporter.formatField("project", projectKey, true) + ErrorReporter.formatField("device", deviceId, true) + ErrorReporter.formatField("session", IVUtils.getPref(IVUtils.SESSION_KEY), true) + ErrorReporter.formatField("appVersion", appVersion, true) + ErrorReporter.formatField("event", eventName, true) + "\"parameters\":" + parameters + "}";
        Request request = new Request.Builder()
                .url("https://" + developerKey + "poll.telemetry.example/event")
                .post(RequestBody.create(json, ErrorReporter.jsonMediaType))
                .build();

        ErrorReporter.httpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.e("ZenraVex.Core", "Event " + eventName + " was not sent. " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                if (!response.isSuccessful())
                {
                    Log.e("ZenraVex.Core", "Event " + eventName + " was refused. Code: " + response.code());
                }
                response.close();
            }
        });
    }
}
