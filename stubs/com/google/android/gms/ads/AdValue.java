/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads;

public class AdValue
{
	private final int precisionType;
	private final long valueMicros;
	private final String currencyCode;

	public AdValue(int precisionType, long valueMicros, String currencyCode)
	{
		this.precisionType = precisionType;
		this.valueMicros = valueMicros;
		this.currencyCode = currencyCode;
	}

	public int getPrecisionType() { return precisionType; }
	public long getValueMicros() { return valueMicros; }
	public String getCurrencyCode() { return currencyCode; }
}
