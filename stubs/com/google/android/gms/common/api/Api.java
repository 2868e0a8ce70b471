/*
 * Stand-in for Play Games' client (the sign-in service is not available here): names an API a
 * client is built with.
 */
package com.google.android.gms.common.api;

public final class Api
{
	public Api(String name)
	{
	}
}
