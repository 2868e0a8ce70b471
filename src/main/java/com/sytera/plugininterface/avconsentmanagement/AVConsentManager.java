/*
 * The user's consent for each ad network, keyed by the network's vendor id (755 is AdMob's).
 * The game records each choice; a network the user has not consented to reads as no consent.
 */
package com.sytera.plugininterface.avconsentmanagement;

import java.util.HashMap;
import java.util.Map;

public class AVConsentManager
{
	public static AVConsentManager currentInstance = new AVConsentManager();

	private final Map<Integer, Boolean> networkConsent = new HashMap<>();

	public void SetConsentForNetwork(int networkId, boolean consent)
	{
		networkConsent.put(networkId, consent);
	}

	public boolean GetConsentForNetwork(int networkId)
	{
		return networkConsent.getOrDefault(networkId, false);
	}
}
