/*
 * Stand-in for Play Games' client (the sign-in service is not available here): names a scope a
 * client asks for.
 */
package com.google.android.gms.common.api;

public final class Scope
{
	public Scope(String uri)
	{
	}
}
