/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout
{
	public MediaView(Context context)
	{
		super(context);
	}

	public MediaView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
