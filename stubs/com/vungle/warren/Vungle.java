/*
 * Stand-in for the Vungle ad network's SDK (not available here): only the consent values.
 */
package com.vungle.warren;

public class Vungle
{
	public enum Consent { OPTED_IN, OPTED_OUT }
}
