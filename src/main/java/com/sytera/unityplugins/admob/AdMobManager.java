/*
 * Puts AdMob banner and interstitial ads over a Unity activity and reports interstitial events
 * back to Unity by UnitySendMessage. getInstance attaches one headless fragment per activity, and
 * the rest of the code reaches that activity through the static mActivity. Set-up calls must come
 * before the calls that use their fields: setBannerKeyAndInitialize builds the overlay and AdView
 * that showBanner, hideBanner, setAdvertGravity and getBannerHeight use, and
 * setInterstitialKeyAndInitialize creates the ad that showInterstitial shows. Most work is posted
 * with runOnUiThread, so the view changes run on the UI thread in call order.
 */
package com.sytera.unityplugins.admob;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.player.UnityPlayer;

public class AdMobManager extends Fragment
{
    /**
     * Static, so every caller shares the one instance and activity; a new instance starts with no
     * banner or interstitial, so the set-up calls must be made again after a change of activity.
     */
    private static AdMobManager instance;
    private final String mCallbackName = "AdMobManager";
    private static Activity mActivity;

    private InterstitialAd mInterstitial;
    private AdView mAdView;
    private LinearLayout mAdMobLinearLayout;
    /**
     * Each of these ids is added as a test device to every request that GenerateAdRequest builds.
     */
    private final String[] m_DeviceIDArray =
            {
                    "73DD814A2C8FBFF9A8831D6ED45E3DF3",
                    "7657BD346B8E00427267E018E2219284",
                    "9E5C2B9CD5A81C0EC83E657405594D8F",
                    "59361A00C30BF5AD44B621999111A8F1",
                    "118E8E3490472C947423F2BE64C7172F",
                    "F19EBFE27914D4F76F4160209A200AA4",
                    "3AE911B6C31807DB963F9847C4D213FE"
            };

    /**
     * True from showBanner until the next hideBanner.
     */
    private boolean mAdShowing = false;

    public static AdMobManager getInstance(Activity root)
    {
        Log.v("AVPLUGIN", "AV getInstance");
        // The same instance is returned while the Activity stays; a recreated Activity gets a
        // fragment of its own, so the destroyed one is let go.
        if (instance == null || mActivity != root)
        {
            mActivity = root;
            FragmentManager fm = root.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // setup runs on the new object at once, but the fragment is attached only when the
            // committed transaction runs on the main thread later.
            instance = new AdMobManager();
            ft.add(instance, "AVAdMob");
            instance.setup();
            ft.commit();
        }

        return instance;
    }

    private void setup()
    {

    }

    public void setApplicationID(String applicationID)
    {
        MobileAds.initialize(mActivity, applicationID);
    }

    public void setBannerKeyAndInitialize(final String adUnitId, final String adSize)
    {
        Log.v("AVPLUGIN", "AV setBannerKeyAndInitialize");
        // The whole build runs as one UI-thread task, so mAdMobLinearLayout and mAdView are null
        // until it has run.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // LinearLayout.LayoutParams built from the RelativeLayout MATCH_PARENT constant,
                // so both layouts fill their parent.
                LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                RelativeLayout mainLayout = new RelativeLayout(mActivity.getApplicationContext());
                mainLayout.setLayoutParams(params);
                mAdMobLinearLayout = new LinearLayout(mActivity.getApplicationContext());
                mAdMobLinearLayout.setLayoutParams(params);
                mainLayout.addView(mAdMobLinearLayout);
                mAdMobLinearLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // The full-screen overlay sits on top of the activity's existing content; its
                // LinearLayout's gravity is what places the banner, bottom centre unless
                // setAdvertGravity changes it.
                mActivity.addContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The AdView is only created and loaded here; showBanner is what adds it to the
                // layout.
                mAdView = new AdView(mActivity);
                mAdView.setBackgroundColor(Color.BLACK);
                mAdView.setAdSize(parseAdSize(adSize));
                mAdView.setAdUnitId(adUnitId);


                // The load starts now, so the banner can already hold an ad when showBanner adds
                // it.
                mAdView.loadAd(GenerateAdRequest());
            }
        });
    }

    public void showInterstitial()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.v("AV", "Show Interstitial");
                // If no ad has loaded yet, or the last load failed, the call does nothing and
                // sends no message to Unity.
                if (mInterstitial.isLoaded())
                {
                    mInterstitial.show();
                }
            }
        });
    }

    public void setInterstitialKeyAndInitialize(final String interstitialId)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.v("AV", "AV setInterstitialKeyAndInitialize");
                // showInterstitial relies on this object, so this method must have run before it.
                mInterstitial = new InterstitialAd(mActivity);
                mInterstitial.setAdUnitId(interstitialId);

                mInterstitial.setAdListener(new AdListener()
                {

                    @Override
                    public void onAdClosed()
                    {
                        UnityPlayer.UnitySendMessage("AdMobManager", "OnInterstitialClosed", "");
                        // After each close a fresh request loads the next ad, so repeated
                        // showInterstitial calls have one ready.
                        mInterstitial.loadAd(GenerateAdRequest());
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode)
                    {
                        // The error code is sent as its decimal text, for example 3 becomes "3".
                        UnityPlayer.UnitySendMessage("AdMobManager", "OnInterstitialFailedToLoad", Integer.toString(errorCode));
                    }

                    @Override
                    public void onAdLeftApplication()
                    {
                        UnityPlayer.UnitySendMessage("AdMobManager", "OnInterstitialLeftApplication", "");
                    }

                    @Override
                    public void onAdLoaded()
                    {
                        UnityPlayer.UnitySendMessage("AdMobManager", "OnInterstitialLoaded", "");
                    }

                    @Override
                    public void onAdOpened()
                    {
                        UnityPlayer.UnitySendMessage("AdMobManager", "OnInterstitialOpened", "");
                    }
                });

                mInterstitial.loadAd(GenerateAdRequest());
            }
        });
    }

    /**
     * Builds a new request on each call, with every id from m_DeviceIDArray added as a test
     * device.
     */
    private AdRequest GenerateAdRequest()
    {
        Log.v("AdMobManager", "Generating new ad request");

        final AdRequest.Builder builder = new AdRequest.Builder();
        for (final String devID : m_DeviceIDArray)
        {
            builder.addTestDevice(devID);
        }

        return builder.build();
    }

    // config is a bit mask: 1 top, 2 bottom, 4 left, 8 right, 16 centre
    public void setBannerAdConfiguration(final int config)
    {
        Log.w("AdMobManager CONFIG", "Attempting to set config: " + config);

        // Only the listed values are mapped: 18 is 2 plus 16 and gives bottom with horizontal
        // centre, 6 is 2 plus 4 and gives bottom left; any other value, such as 3, leaves 0 here
        // and that is applied.
        int gravitySetting = 0;
        if (config == 1)
        {
            gravitySetting = Gravity.TOP;
        }
        else if (config == 2)
        {
            gravitySetting = Gravity.BOTTOM;
        }
        else if (config == 4)
        {
            gravitySetting = Gravity.LEFT;
        }
        else if (config == 8)
        {
            gravitySetting = Gravity.RIGHT;
        }
        else if (config == 16)
        {
            gravitySetting = Gravity.CENTER;
        }
        else if (config == 6)
        {
            gravitySetting = Gravity.BOTTOM | Gravity.LEFT;
        }
        else if (config == 10)
        {
            gravitySetting = Gravity.BOTTOM | Gravity.RIGHT;
        }
        else if (config == 18)
        {
            gravitySetting = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        else if (config == 5)
        {
            gravitySetting = Gravity.TOP | Gravity.LEFT;
        }
        else if (config == 9)
        {
            gravitySetting = Gravity.TOP | Gravity.RIGHT;
        }
        else if (config == 17)
        {
            gravitySetting = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        // The mapped value replaces the layout's gravity as a whole, including the bottom centre
        // set up by setBannerKeyAndInitialize.
        setAdvertGravity(gravitySetting);
    }

    public void showBanner()
    {
        Log.v("UNITY", "displayAdvert");
        // The flag is set and cleared on the caller's thread, in the order of the calls. It keeps
        // the same AdView from being added twice.
        if (mAdShowing == false)
        {
            mAdShowing = true;
            mActivity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        Log.v("AdMobManager", "Adding advert to view");
                        // Any exception here, such as a null layout before set-up has run, is
                        // logged and does not reach the caller.
                        mAdMobLinearLayout.addView(mAdView);
                    }
                    catch (Exception e)
                    {
                        Log.w("AdMobManager", "Exception observed when trying to show advert: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

            });
        }
    }

    public void hideBanner()
    {
        // Cleared at once on the caller's thread, so the next showBanner posts another add even
        // before this removal has run.
        mAdShowing = false;
        mActivity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    Log.v("AdMobManager", "Removing advert from view");
                    // Removing a view the layout does not hold leaves the layout as it is.
                    mAdMobLinearLayout.removeView(mAdView);
                }
                catch (Exception e)
                {
                    Log.w("AdMobManager", "Exception observed when trying to hide advert: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    public int getBannerHeight()
    {
        // Read on the caller's thread; it is 0 until the AdView has been laid out, for example
        // before showBanner or after hideBanner.
        return mAdView.getHeight();
    }

    public void setAdvertGravity(final int gravity)
    {
        Log.w("AdMobManager CONFIG", "GRAVITY BEING SET");
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Positions the banner inside the full-screen LinearLayout; the gravity value is
                // used exactly as given.
                mAdMobLinearLayout.setGravity(gravity);
            }
        });
    }

    /**
     * Maps the size name sent from Unity; a null or unknown name falls through to SMART_BANNER,
     * the same as "SMART_BANNER".
     */
    private static AdSize parseAdSize(final String adSize)
    {
        if ("BANNER".equals(adSize))
        {
            return AdSize.BANNER;
        }
        else if ("MEDIUM_RECTANGLE".equals(adSize))
        {
            return AdSize.MEDIUM_RECTANGLE;
        }
        else if ("FULL_BANNER".equals(adSize))
        {
            return AdSize.FULL_BANNER;
        }
        else if ("LEADERBOARD".equals(adSize))
        {
            return AdSize.LEADERBOARD;
        }
        else if ("SMART_BANNER".equals(adSize))
        {
            return AdSize.SMART_BANNER;
        }
        return AdSize.SMART_BANNER;
    }
}
