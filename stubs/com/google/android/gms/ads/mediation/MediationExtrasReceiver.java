/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads.mediation;

/** Marks an adapter class that extras bundles are keyed by. */
public interface MediationExtrasReceiver
{
}
