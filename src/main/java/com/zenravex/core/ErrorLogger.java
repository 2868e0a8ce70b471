package com.zenravex.core;

import android.util.Log;

/** Writes a caught error to the log: the message given, the error's own, and its stack trace when debug logs are on. */
public final class ErrorLogger
{
    private ErrorLogger()
    {
    }

    public static void log(Exception exception, StringBuilder message, String tag)
    {
        message.append(exception.getMessage());
        if (IVUtils.debugMode)
        {
            message.append(IVUtils.stackTraceOf(exception));
        }
        Log.e(tag, message.toString());
    }

    public static void logError(Exception exception, StringBuilder message, String tag)
    {
        log(exception, message, tag);
    }
}
