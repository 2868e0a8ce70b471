/*
 * Stand-in for Google Mobile Ads (not available here): no network work; loads answer "no fill".
 */
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public class AdMobAdapter implements MediationExtrasReceiver
{
}
