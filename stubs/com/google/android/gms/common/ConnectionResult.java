/*
 * Stand-in for Play services' connection result (the sign-in service is not available here): a
 * failed connection and, where the player can mend it, the screen that does.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult
{
	private final PendingIntent resolution;

	public ConnectionResult(PendingIntent resolution)
	{
		this.resolution = resolution;
	}

	public boolean hasResolution() { return resolution != null; }
	public PendingIntent getResolution() { return resolution; }
}
