/*
 * Stand-in for the Vungle mediation adapter (not available here): keeps the consent it is given.
 */
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent
{
	private static Vungle.Consent consentStatus;
	private static String consentMessageVersion;

	public static void updateConsentStatus(Vungle.Consent status, String messageVersion)
	{
		consentStatus = status;
		consentMessageVersion = messageVersion;
	}

	public static Vungle.Consent getCurrentVungleConsent()
	{
		return consentStatus;
	}

	public static String getConsentMessageVersion()
	{
		return consentMessageVersion;
	}
}
