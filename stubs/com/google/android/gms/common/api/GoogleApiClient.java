/*
 * Stand-in for Play Games' client (the sign-in service is not available here): connecting signs the
 * player in at once and disconnecting signs them out; nothing goes over the network.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient
{
	public static final int SIGN_IN_MODE_REQUIRED = 1;

	private boolean connected;

	private GoogleApiClient()
	{
	}

	public boolean isConnected() { return connected; }
	public void connect(int signInMode) { connected = true; }
	public void disconnect() { connected = false; }

	public static class Builder
	{
		public Builder(Context context)
		{
		}

		public Builder addApi(Api api) { return this; }
		public Builder addScope(Scope scope) { return this; }
		public GoogleApiClient build() { return new GoogleApiClient(); }
	}
}
