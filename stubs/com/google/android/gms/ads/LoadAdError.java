/*
 * Stand-in for Google Mobile Ads (not available here): no network work; loads answer "no fill".
 */
package com.google.android.gms.ads;

public class LoadAdError
{
	public static final int ERROR_CODE_NO_FILL = 3;

	private final int code;
	private final String message;

	public LoadAdError(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public int getCode() { return code; }
	public String getMessage() { return message; }

	static LoadAdError noFill()
	{
		return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.");
	}
}
