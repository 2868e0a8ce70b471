/*
 * Stand-in for Google Mobile Ads (not available here): no network work; loads answer "no fill".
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
