/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads;

public class LoadAdError
{
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	private final int code;
	private final String message;

	public LoadAdError(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public int getCode() { return code; }
	public String getMessage() { return message; }
}
