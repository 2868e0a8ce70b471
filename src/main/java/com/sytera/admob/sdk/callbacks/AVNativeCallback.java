/*
 * Callback for native ad visibility changes and paid impression reports.
 */
package com.sytera.admob.sdk.callbacks;

public interface AVNativeCallback
{
	void OnVisibilityChanged(boolean visible);
	void OnPaidImpression(int precisionType, long valueMicros, String currencyCode, String adUnitID, String network);
}
