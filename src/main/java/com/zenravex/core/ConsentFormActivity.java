package com.zenravex.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * The consent form over the game: consenting or refusing stores the answer that GetConsentStatus
 * reads and closes the form; closing it leaves the question open.
 */
public class ConsentFormActivity extends Activity
{
    public static final String PRIVACY_URL = "https://telemetry.example/privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent_form);

        findViewById(R.id.ConsentButton).setOnClickListener(view -> answer(IVConsentStatus.Obtained));
        findViewById(R.id.RefuseButton).setOnClickListener(view -> answer(IVConsentStatus.Declined));
        findViewById(R.id.CloseButton).setOnClickListener(view -> finish());
        findViewById(R.id.PrivacyButton).setOnClickListener(view ->
        {
            try
            {
                // The link is handed to another app. If the device has none for it, the exception
                // is only logged and the form stays open.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)));
            }
            catch (ActivityNotFoundException e)
            {
                Log.e("ZenraVex.Core", "Nothing can open the privacy policy: " + PRIVACY_URL);
            }
        });
    }

    /**
     * The answer is stored before finish(), so it is already set when the game returns to the
     * front. Close does not pass through here, so no answer is stored.
     */
    private void answer(IVConsentStatus status)
    {
        ZenraVex.SetConsentStatus(status);
        finish();
    }
}
