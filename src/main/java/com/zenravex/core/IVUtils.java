package com.zenravex.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * State and helpers shared by the telemetry classes: the settings Create copies in, stored values,
 * the stored consent answer and the connection check.
 */
public final class IVUtils
{
    public static Activity context;
    public static boolean debugMode;
    public static boolean consentRequired;
    public static String engineName;
    public static IVConsentFormShowTrigger consentTrigger;

    /** The activity's own preferences, which hold the consent answer; loaded on first use. */
    public static SharedPreferences preferences;

    /** The SDK's own file for the device id, country and session id. */
    static final String PREFS_NAME = "com.zenravex.core.prefs";
    static final String CONSENT_KEY = "ZenraVexGivenConsent";
    static final String SESSION_KEY = "com.zenravex.core.session";

    private IVUtils()
    {
    }

    /** Debug output, written only when Create was asked for debug logs. */
    public static void log(String message)
    {
        if (debugMode)
        {
            Log.d("ZenraVex.Core", message);
        }
    }

    public static String stackTrace(Throwable throwable)
    {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The stack trace on a line of its own, to follow a message. */
    public static String stackTraceOf(Throwable throwable)
    {
        return "\n" + stackTrace(throwable);
    }

    public static boolean hasInternet()
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** A stored value, or "" when none is stored. */
    public static String getPref(String key)
    {
        return context.getSharedPreferences(PREFS_NAME, 0).getString(key, "");
    }

    public static void setPref(String key, String value)
    {
        context.getSharedPreferences(PREFS_NAME, 0).edit().putString(key, value).apply();
    }

    /**
     * Keeps the session the server answered with: its id, and its recording settings in place of
     * the defaults. Data without a session leaves both as they were.
     */
    public static void saveSessionData(JSONObject data)
    {
        JSONObject session = data.optJSONObject("session");
        if (session == null)
        {
            log("No session in the server's data.");
            return;
        }

        setPref(SESSION_KEY, session.optString("id"));
        ResolutionConfig config = ZenraVex.session;
        config.frameRate = session.optInt("frameRate", config.frameRate);
        config.bitrate = session.optInt("bitrate", config.bitrate);
        config.chunkSeconds = session.optInt("chunkSeconds", config.chunkSeconds);
        config.maxSeconds = session.optInt("maxSeconds", config.maxSeconds);
    }

    private static SharedPreferences consentPreferences()
    {
        if (preferences == null)
        {
            preferences = context.getPreferences(0);
        }
        return preferences;
    }

    /** Forgets the answer, so consent is asked for again where it is required. */
    public static void resetConsent()
    {
        consentPreferences().edit().remove(CONSENT_KEY).apply();
    }

    public static void setConsent(boolean given)
    {
        consentPreferences().edit().putBoolean(CONSENT_KEY, given).apply();
    }

    public static void showConsentForm()
    {
        context.startActivity(new Intent(context, ConsentFormActivity.class));
    }
}
