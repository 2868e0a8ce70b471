/*
 * Options for one mediation network's adapter: set up with the game's activity, then pass the
 * user's consent on to the network.
 */
package com.sytera.admob.mediation;

import android.app.Activity;

public interface IMediationOptions
{
	void Initialise(Activity activity);
	void SetConsent();
}
