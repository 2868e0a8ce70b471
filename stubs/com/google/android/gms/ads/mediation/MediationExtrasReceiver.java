/*
 * Stand-in for Google Mobile Ads (not available here): no network work; loads answer "no fill".
 */
package com.google.android.gms.ads.mediation;

/** Marks an adapter class that extras bundles are keyed by. */
public interface MediationExtrasReceiver
{
}
