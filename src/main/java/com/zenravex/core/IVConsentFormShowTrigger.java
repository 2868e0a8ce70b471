package com.zenravex.core;

/** When the consent form shows: by itself once Create has reached the server, or only when the game calls ShowConsentForm. */
public enum IVConsentFormShowTrigger
{
    AutomaticOnStartup,
    Manual
}
