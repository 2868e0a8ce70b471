/*
 * Logging shared by the ads manager, the native ad and the mediation options.
 */
package com.sytera.admob.sdk;

import android.util.Log;

public class AVUtils
{
	public static final String LogTag = "AVAdMob";

	public static void Log(String message)
	{
		Log.d(LogTag, message);
	}

	public static void LogError(String message)
	{
		Log.e(LogTag, message);
	}
}
