/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Banner view: keeps its size and unit id, measures to that size in dp (full width and 50 dp for
 * the smart banner); a load reports through the listener at once.
 */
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

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		int width = adSize == null ? 0 : adSize.getWidth() < 0 ? MeasureSpec.getSize(widthSpec) : Math.round(adSize.getWidth() * density);
		int height = adSize == null ? 0 : Math.round((adSize.getHeight() < 0 ? 50 : adSize.getHeight()) * density);
		setMeasuredDimension(width, height);
	}

	public void loadAd(AdRequest request)
	{
		AdListener.finishLoad(adListener, adUnitId);
	}
}
