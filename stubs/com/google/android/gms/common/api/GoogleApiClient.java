/*
 * Stand-in for Play Games' client (the sign-in service is not available here): connecting signs the
 * player in at once when an account is chosen for the game on this device, else fails with the
 * account picker as its resolution; disconnecting signs them out; nothing goes over the network.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public static final int SIGN_IN_MODE_REQUIRED = 1;

	/** Whether the player has chosen an account for the game on this device; a first-time player has not. */
	public static boolean accountChosen = true;

	private final Context context;
	private final OnConnectionFailedListener failedListener;
	private boolean connected;

	private GoogleApiClient(Context context, OnConnectionFailedListener failedListener)
	{
		this.context = context;
		this.failedListener = failedListener;
	}

	public boolean isConnected() { return connected; }
	public void disconnect() { connected = false; }

	public void connect(int signInMode)
	{
		connected = accountChosen;
		if (!connected && failedListener != null)
		{
			PendingIntent picker = PendingIntent.getActivity(context, 0, new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT"), PendingIntent.FLAG_IMMUTABLE);
			failedListener.onConnectionFailed(new ConnectionResult(picker));
		}
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context context;
		private OnConnectionFailedListener failedListener;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder addApi(Api api) { return this; }
		public Builder addScope(Scope scope) { return this; }
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { failedListener = listener; return this; }
		public GoogleApiClient build() { return new GoogleApiClient(context, failedListener); }
	}
}
