/*
 * Stand-in for Google Mobile Ads (not available here): no network work; loads answer "no fill".
 */
package com.google.android.gms.ads;

public interface MediaContent
{
	boolean hasVideoContent();
}
