/*
 * Stand-in for Google Mobile Ads (not available here): no network work; loads answer "no fill".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Banner view: keeps its size and unit id; loads end in "no fill" through the listener. */
public class AdView extends FrameLayout
{
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdSize(AdSize size) { adSize = size; }
	public AdSize getAdSize() { return adSize; }
	public void setAdUnitId(String id) { adUnitId = id; }
	public String getAdUnitId() { return adUnitId; }
	public void setAdListener(AdListener listener) { adListener = listener; }

	public void loadAd(AdRequest request)
	{
		if (adListener != null) adListener.noFill();
	}
}
