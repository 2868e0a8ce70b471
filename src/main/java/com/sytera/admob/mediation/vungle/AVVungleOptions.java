/*
 * Plugs the Vungle network into the shared mediation options interface: initialising only logs,
 * and setting consent passes the manager's age-based consent answer on to Vungle.
 */
package com.sytera.admob.mediation.vungle;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

public class AVVungleOptions implements IMediationOptions {

    @Override
    public void Initialise(Activity activity) {
        AVUtils.Log("Initialising AVVungle adapter v6.12.1.1");
    }

    @Override
    public void SetConsent() {
        AVUtils.Log("AVVungle adapter setting consent.");
        // Any false answer opts the user out; only true grants consent.
        if (AVAdMobManager.Instance().GetConsentForAge())
            VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
        else
            VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
    }
}
