/*
 * Stand-in for Google Mobile Ads (not available here): no network work; loads answer "no fill".
 */
package com.google.android.gms.ads;

public interface ResponseInfo
{
	String getResponseId();
	String getMediationAdapterClassName();
}
