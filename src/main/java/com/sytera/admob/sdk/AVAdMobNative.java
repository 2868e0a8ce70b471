/*
 * Shows one AdMob native ad as an overlay on the activity's content view, placed and sized as
 * fractions of that view. Create builds the view and loader and starts a load. Each loaded ad
 * waits in pendingAd until it is swapped into currentAd when the game has requested the ad, has
 * window focus and has no ad shown or has a refresh due. A single scheduled executor drives the
 * periodic refresh, one-second focus retries and ten-second reloads after a failed load. Create
 * must run before Show or Hide, and the shared state is changed on the UI thread, since the public
 * methods and scheduled tasks post their work there.
 */
package com.sytera.admob.sdk;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytera.admob.sdk.callbacks.AVNativeCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds at most one displayed ad and one waiting ad, and destroys every ad it replaces or
 * abandons.
 */
public class AVAdMobNative
{
    /**
     * Template values taken by Create: TemplateMedium selects the medium layout, and any other
     * value selects the small layout.
     */
    public static final int TemplateSmall = 0;
    public static final int TemplateMedium = 1;

    // Minimum ad dimensions in dp needed to show the ad
    private static final int MinimumSizeDp = 32;

    // Minimum size needed in order to show video ads
    private static final int MinimumVideoSizeDp = 120;

    // Refreshes are never more frequent than this
    private static final int MinimumRefreshSeconds = 30;

    // Seconds to check again if the game has focus
    private static final int FocusRetrySeconds = 1;

    // If a pending ad is stored for longer than 1 hour, discard it
    private static final long AdExpiryMilliseconds = 60 * 60 * 1000;

    // How many lines should the body text show
    private static final int MaximumBodyLines = 2;

    /**
     * Used to inflate the layout, read resources and the content view, and post work to the UI
     * thread.
     */
    private final Activity currentActivity;

    /**
     * Receives visibility changes and paid impression values for the displayed ads.
     */
    private final AVNativeCallback callback;

    // Ad key to use for ads
    private String adKey;

    // Short template or tall template
    private int templateType;

    // AdChoices placement
    private int adChoicesPlacement;

    // True if ads should start muted
    private boolean startMuted;

    // Seconds between refreshing the ad
    private int refreshSeconds;

    // Background rectangle colour
    private int backgroundColour;

    // Call to action and badge background colour
    private int callToActionColour;

    // Frame position as a fraction of the content view size
    private float frameLeft;
    private float frameTop;

    // Frame size as a fraction of the content view size
    private float frameWidth;
    private float frameHeight;

    // Corner radius of backgroundView and the badge
    private float cornerRadius;

    // True if the media element starts against the edges of backgroundView instead of inside the margins
    private boolean mediaToEdges;

    // True while the game wants the ad on screen
    private boolean isShowRequested = false;

    // True if the pending ad is due to be displayed to replace the currentAd
    private boolean isRefreshDue = false;

    // True while the advert view is visible
    private boolean isVisible = false;

    // The NativeAdView will be the parent of all of the other elements
    private NativeAdView advertView;

    // Background container for backdrop styling
    private LinearLayout backgroundView;

    // Details to the side of or below the media element
    private View detailsView;

    // Header container, measured when working out how many body lines fit
    private View headerView;

    // Advertiser title
    private TextView headlineView;

    // Store name or advertiser
    private TextView secondaryView;

    // Longer description
    private TextView bodyView;

    // Ad badge, placed opposite the AdChoices icon
    private TextView badgeView;

    // Call to action button
    private TextView callToActionView;

    // Media element
    private MediaView mediaView;

    // Advertiser logo, hidden when the ad has none
    private ImageView iconView;

    // The native ad currently displayed
    private NativeAd currentAd;

    // The native ad instance that is loaded and ready to replace currentAd. May become null once the ad is swapped
    private NativeAd pendingAd;

    // Used to decide if a pending ad has expired or not
    private long pendingAdLoadTime;

    // Ad loader used to fetch instances of NativeAd
    private AdLoader adLoader;

    // Schedules ad refreshes and retries of failed loads
    private ScheduledExecutorService scheduledDelayService;
    /**
     * The pending Refresh call; ScheduleRefresh replaces it and HideAdView cancels it.
     */
    private ScheduledFuture<?> scheduledRefreshAction;
    /**
     * The pending reload after a failed load; LoadAdWithDelay keeps at most one of these waiting
     * at a time.
     */
    private ScheduledFuture<?> scheduledDelayAction;

    // Max lines for the body text block
    private int bodyMaxLines = MaximumBodyLines;

    /**
     * Kept so Destroy can remove the same listener from the content view.
     */
    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Headline text colour; the secondary text colour is used for both the secondary line and the
     * body.
     */
    private int primaryTextColour;

    private int secondaryTextColour;

    /**
     * Text colour for the call to action and for the badge, which share the call to action
     * background colour.
     */
    private int callToActionTextColour;

    /**
     * Only stores its arguments; no view or loader exists until Create runs.
     */
    public AVAdMobNative(Activity _activity, AVNativeCallback _callback)
    {
        currentActivity = _activity;
        callback = _callback;
    }

    /**
     * Replaces any previous setup with a new one on the UI thread, so calling it again rebuilds
     * the ad with the new settings.
     */
    public void Create(final String _key, final int _templateType, final int _adChoicesPlacement, final boolean _startMuted, final int _refreshSeconds,
                       final int _backgroundColour, final int _primaryTextColour, final int _secondaryTextColour, final int _callToActionColour, final int _callToActionTextColour,
                       final float _cornerRadius, final boolean _mediaToEdges)
    {
        if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native ad Creating...");
        currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Already on the UI thread, so Destroy's runOnUiThread runs its teardown at once,
                // before the fields below are overwritten.
                Destroy();

                adKey = _key;
                templateType = _templateType;
                adChoicesPlacement = _adChoicesPlacement;
                startMuted = _startMuted;
                // A request for 10 seconds becomes 30; 45 stays 45.
                refreshSeconds = Math.max(_refreshSeconds, MinimumRefreshSeconds);

                backgroundColour = _backgroundColour;
                primaryTextColour = _primaryTextColour;
                secondaryTextColour = _secondaryTextColour;
                callToActionColour = _callToActionColour;
                callToActionTextColour = _callToActionTextColour;
                // Converted from dp to pixels, e.g. 8 dp at density 2.0 gives 16 px.
                cornerRadius = _cornerRadius * currentActivity.getResources().getDisplayMetrics().density;
                mediaToEdges = _mediaToEdges;

                // LoadAd needs the loader, and OnAdLoaded destroys any ad that arrives while
                // advertView is null, so the view is built first.
                CreateAdView();
                CreateAdLoader();
                LoadAd();
            }
        });
    }

    /**
     * Inflates the template, binds its child views, registers the tracked assets with AdMob,
     * styles it, and attaches it hidden to the content view.
     */
    private void CreateAdView()
    {
        // The medium layout is used only for TemplateMedium; anything else gets the small layout.
        int layoutId = templateType == TemplateMedium ? R.layout.av_admob_native_medium : R.layout.av_admob_native_small;
        advertView = (NativeAdView) LayoutInflater.from(currentActivity).inflate(layoutId, null);
        backgroundView = advertView.findViewById(R.id.av_native_background);
        detailsView = advertView.findViewById(R.id.av_native_details);
        headerView = advertView.findViewById(R.id.av_native_header);
        headlineView = advertView.findViewById(R.id.av_native_headline);
        secondaryView = advertView.findViewById(R.id.av_native_secondary);
        bodyView = advertView.findViewById(R.id.av_native_body);
        badgeView = advertView.findViewById(R.id.av_native_badge);
        callToActionView = advertView.findViewById(R.id.av_native_call_to_action);
        iconView = advertView.findViewById(R.id.av_native_icon);
        mediaView = advertView.findViewById(R.id.av_native_media);

        // Tell AdMob these views should track user interaction
        advertView.setHeadlineView(headlineView);
        // Store and advertiser views are not registered here; PopulateAdView assigns one of them
        // per ad.
        advertView.setCallToActionView(callToActionView);
        advertView.setIconView(iconView);
        advertView.setBodyView(bodyView);
        advertView.setMediaView(mediaView);

        // Moves the badge to the top right when AdChoices takes the top left; otherwise the
        // layout's own badge gravity stays.
        if( IsBadgeOnRight() )
        {
            ((FrameLayout.LayoutParams) badgeView.getLayoutParams()).gravity = Gravity.TOP | Gravity.RIGHT;
        }

        ApplyStyle();

        // Added hidden with a 0 by 0 size; UpdatePosition sets the real size and margins when the
        // ad is shown.
        advertView.setVisibility(View.GONE);
        currentActivity.addContentView(advertView, new FrameLayout.LayoutParams(0, 0));

        layoutChangeListener = new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Reacts only to real changes in the content view's bounds, such as a rotation,
                // because the pixel frame is derived from them.
                if( left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom )
                {
                    // Posting runs UpdatePosition after the current layout pass instead of
                    // changing layout params during it.
                    if( isVisible ) advertView.post(() -> UpdatePosition());
                }
            }
        };
        GetContentView().addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Builds the loader once per Create; it sends loaded ads to OnAdLoaded and turns failures into
     * a delayed retry.
     */
    private void CreateAdLoader()
    {
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(startMuted).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setAdChoicesPlacement(adChoicesPlacement).setVideoOptions(videoOptions).build();

        // Ad loader for the loading management for all of the load requests
        adLoader = new AdLoader.Builder(currentActivity, adKey).forNativeAd(new NativeAd.OnNativeAdLoadedListener()
        {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd)
            {
                OnAdLoaded(nativeAd);
            }
        }).withAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError)
            {
                AVUtils.LogError("Native ad failed to load. Code: " + loadAdError.getCode() + ". Message: " + loadAdError.getMessage());
                // A failed load is retried after a delay rather than at once.
                LoadAdWithDelay();
            }

            @Override
            public void onAdImpression()
            {
                if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native ad impression event");
            }

            @Override
            public void onAdClicked()
            {
                if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native ad clicked");
            }
        }).withNativeAdOptions(adOptions).build();
    }

    /**
     * Posted to the UI thread because it is also called from the executor thread. It skips the
     * request while a load is running or an ad is already waiting, so at most one ad is pending,
     * and does nothing after Destroy has cleared adLoader.
     */
    private void LoadAd()
    {
        currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if( adLoader != null && !adLoader.isLoading() && pendingAd == null )
                {
                    adLoader.loadAd(AVAdMobManager.Instance().GetAdRequest().build());
                }
            }
        });
    }

    /**
     * Creates the executor lazily, sharing it with ScheduleRefresh, and ignores the call while an
     * earlier reload is still waiting.
     */
    private void LoadAdWithDelay()
    {
        if( scheduledDelayService == null )
        {
            if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native module creating new executor to schedule reload");
            scheduledDelayService = Executors.newSingleThreadScheduledExecutor();
        }

        if( scheduledDelayAction != null && !scheduledDelayAction.isDone() )
        {
            if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native already has a scheduled reload waiting");
            return;
        }

        if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native reloading in 10 seconds");
        int delaySeconds = 10;

        // 10 seconds becomes 10,000 milliseconds; the scheduled LoadAd posts itself back to the UI
        // thread.
        scheduledDelayAction = scheduledDelayService.schedule(this::LoadAd, delaySeconds * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Stores the new ad as pendingAd, hooks paid events to the callback, and shows it at once only
     * if the game wants the ad and either nothing is shown or a refresh is due; otherwise it waits
     * for the next Show or Refresh.
     */
    private void OnAdLoaded(NativeAd _nativeAd)
    {
        // The ad object now has 1 hour to be shown or else it will be discarded
        if( advertView == null )
        {
            // Destroy abandoned ads
            _nativeAd.destroy();
            return;
        }

        if( AVAdMobManager.verboseLoggingEnabled )
        {
            AVUtils.Log("Native ad Loaded");
            if( _nativeAd.getResponseInfo() != null ) AVUtils.Log("Native ad ResponseId = " + _nativeAd.getResponseInfo().getResponseId());
        }

        _nativeAd.setOnPaidEventListener(new OnPaidEventListener()
        {
            @Override
            public void onPaidEvent(AdValue adValue)
            {
                // Reports the paid value with the mediation adapter's class name, or "Unknown"
                // when the response info is missing.
                callback.OnPaidImpression(
                        adValue.getPrecisionType(),
                        adValue.getValueMicros(),
                        adValue.getCurrencyCode(),
                        adKey,
                        _nativeAd.getResponseInfo() != null ? _nativeAd.getResponseInfo().getMediationAdapterClassName() : "Unknown");
            }
        });

        // Any older waiting ad is destroyed so only the newest is kept.
        DestroyAd(pendingAd);
        pendingAd = _nativeAd;
        // elapsedRealtime keeps counting during device sleep, so the one hour expiry covers time
        // the device spent asleep.
        pendingAdLoadTime = SystemClock.elapsedRealtime();

        if( !isShowRequested ) return;
        if( currentAd == null || isRefreshDue ) DisplayPendingAdWhenFocused();
    }

    /**
     * Without window focus it schedules Refresh in one second; Refresh marks a refresh due and
     * comes back here, so this repeats each second until focus returns or Hide cancels it.
     */
    private void DisplayPendingAdWhenFocused()
    {
        if( currentActivity.hasWindowFocus() )
        {
            DisplayPendingAd();
            return;
        }

        if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native waiting for the game to have focus before showing a new ad");
        ScheduleRefresh(FocusRetrySeconds); // Check if the app has focus @FocusRetrySeconds
    }

    /**
     * Discards the waiting ad once it is an hour old. For example, loaded at 1,000 ms and checked
     * at 3,601,000 ms, the difference of 3,600,000 is not below the limit, so it is destroyed.
     */
    private boolean HasValidPendingAd()
    {
        if( pendingAd == null ) return false;

        if( SystemClock.elapsedRealtime() - pendingAdLoadTime < AdExpiryMilliseconds ) return true;

        if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native pending ad expired, discarding it");
        DestroyAd(pendingAd);
        pendingAd = null;

        return false;
    }

    /**
     * Precondition: pendingAd is non-null. The old ad is destroyed before the swap, the view is
     * filled before positioning, and the media size check follows SetVisible because it reads the
     * laid-out size.
     */
    private void DisplayPendingAd()
    {
        if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native displaying new ad");
        DestroyAd(currentAd);
        currentAd = pendingAd;
        pendingAd = null;
        isRefreshDue = false;

        PopulateAdView();
        UpdatePosition();

        SetVisible(true);
        CheckMediaViewSize();

        // Starts the next refresh timer, then prefetches the following ad into pendingAd.
        ScheduleRefresh(refreshSeconds);
        LoadAd();
    }

    /**
     * Requires currentAd to be set. bodyView is null-checked because a template may have no body
     * view.
     */
    private void PopulateAdView()
    {
        headlineView.setText(currentAd.getHeadline());
        SetTextOrHide(callToActionView, currentAd.getCallToAction());

        if( bodyView != null )
        {
            bodyView.setText(currentAd.getBody());
            UpdateBodyVisibility();
        }

        String store = currentAd.getStore();
        String advertiser = currentAd.getAdvertiser();

        // Only the store or the advertiser is displayed, never both
        advertView.setStoreView(null);
        advertView.setAdvertiserView(null);
        // The store is used only when there is no advertiser; when both are present the advertiser
        // is shown.
        if( !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser) )
        {
            secondaryView.setText(store);
            advertView.setStoreView(secondaryView);
        }
        else if( !TextUtils.isEmpty(advertiser) )
        {
            secondaryView.setText(advertiser);
            advertView.setAdvertiserView(secondaryView);
        }
        else
        {
            // If neither is available, clear the text
            secondaryView.setText("");
        }

        if( currentAd.getIcon() == null )
        {
            iconView.setVisibility(View.GONE);
        }
        else
        {
            iconView.setImageDrawable(currentAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        }

        // Tell AdMob to wire everything up and start tracking
        advertView.setNativeAd(currentAd);
    }

    /**
     * Null or empty text hides the view; otherwise it shows the text.
     */
    private void SetTextOrHide(TextView view, String text)
    {
        if( TextUtils.isEmpty(text) )
        {
            view.setVisibility(View.GONE);
            return;
        }

        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Colours and shapes are applied once per Create; the call to action uses the fixed corner
     * radius dimension, not cornerRadius.
     */
    private void ApplyStyle()
    {
        backgroundView.setBackground(CreateRoundedBackground(backgroundColour, cornerRadius));
        // Clips children such as the media view to the rounded background shape.
        backgroundView.setClipToOutline(true);
        if( mediaToEdges ) ApplyMediaToEdges();

        headlineView.setTextColor(primaryTextColour);
        secondaryView.setTextColor(secondaryTextColour);
        if( bodyView != null ) bodyView.setTextColor(secondaryTextColour);

        // Badge and call to action use the call to action colours
        badgeView.setTextColor(callToActionTextColour);
        badgeView.setBackground(CreateBadgeBackground());
        callToActionView.setTextColor(callToActionTextColour);
        callToActionView.setBackground(CreateRoundedBackground(callToActionColour, currentActivity.getResources().getDimension(R.dimen.av_native_corner_radius)));
    }

    /**
     * Medium: the background loses its padding and the details get the margin on every side.
     * Small: only the end padding remains, so the media and icon reach the start, top and bottom
     * edges.
     */
    private void ApplyMediaToEdges()
    {
        final int margin = currentActivity.getResources().getDimensionPixelSize(R.dimen.av_native_margin);
        if( templateType == TemplateMedium )
        {
            backgroundView.setPadding(0, 0, 0, 0);
            detailsView.setPadding(margin, margin, margin, margin);
        }
        else
        {
            backgroundView.setPaddingRelative(0, 0, margin, 0);
        }
    }

    private GradientDrawable CreateRoundedBackground(int _colour, float _cornerRadius)
    {
        GradientDrawable rect = new GradientDrawable();
        rect.setColor(_colour);
        rect.setCornerRadius(_cornerRadius);
        return rect;
    }

    /**
     * The outer top corner matches the background's cornerRadius and the inner bottom corner uses
     * the fixed dimension; the radii come as x, y pairs clockwise from the top left.
     */
    private GradientDrawable CreateBadgeBackground()
    {
        float innerRadius = currentActivity.getResources().getDimension(R.dimen.av_native_corner_radius);

        GradientDrawable rect = new GradientDrawable();
        rect.setColor(callToActionColour);

        if( IsBadgeOnRight() )
        {
            rect.setCornerRadii(new float[]
            {
                    0, 0, // Top left
                    cornerRadius, cornerRadius, // Top right
                    0, 0, // Bottom right
                    innerRadius, innerRadius, // Bottom left
            });
        }
        else
        {
            rect.setCornerRadii(new float[]
            {
                    cornerRadius, cornerRadius, // Top left
                    0, 0, // Top right
                    innerRadius, innerRadius, // Bottom right
                    0, 0, // Bottom left
            });
        }

        return rect;
    }

    // The badge sits on the opposite side to the AdChoices icon
    private boolean IsBadgeOnRight()
    {
        return adChoicesPlacement == NativeAdOptions.ADCHOICES_TOP_LEFT;
    }

    /**
     * Cancels any earlier refresh without interrupting one already running, so only the newest
     * timer fires.
     */
    private void ScheduleRefresh(int seconds)
    {
        if( scheduledDelayService == null ) scheduledDelayService = Executors.newSingleThreadScheduledExecutor();
        if( scheduledRefreshAction != null ) scheduledRefreshAction.cancel(false);

        if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native refreshing in " + seconds + " seconds");
        scheduledRefreshAction = scheduledDelayService.schedule(this::Refresh, seconds, TimeUnit.SECONDS);
    }

    /**
     * Runs on the executor thread, so the work is posted to the UI thread. Marking the refresh due
     * makes OnAdLoaded show the next ad at once; without a valid waiting ad a load is started
     * instead. Refresh does not reschedule itself; DisplayPendingAd does.
     */
    private void Refresh()
    {
        currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if( !isShowRequested )
                {
                    return;
                }

                isRefreshDue = true;

                if( HasValidPendingAd() )
                {
                    DisplayPendingAdWhenFocused();
                }
                else
                {
                    LoadAd();
                }
            }

        });
    }

    /**
     * Arguments are fractions of the content view. For example, left 0.1 and width 0.5 on a 1080
     * px wide view give a 108 px margin and a 540 px width.
     */
    public void Show(final float _left, final float _top, final float _width, final float _height)
    {
        currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if( advertView == null )
                {
                    AVUtils.LogError("Tried to show the native ad, but the native ad does not exist!");
                    return;
                }

                frameLeft = _left;
                frameTop = _top;
                frameWidth = _width;
                frameHeight = _height;

                // A frame below 32 dp on either side also clears the show request and hides any ad
                // already visible.
                if( !IsFrameLargeEnough() )
                {
                    AVUtils.LogError("Native ad frame is smaller than the " + MinimumSizeDp + "dp minimum, so it will not be shown");
                    HideAdView();
                    return;
                }

                isShowRequested = true;

                // Already visible: the call only moves or resizes the ad.
                if( isVisible )
                {
                    UpdatePosition();
                    return;
                }

                if( HasValidPendingAd() )
                {
                    DisplayPendingAdWhenFocused();
                    return;
                }

                // Shows the kept ad again after a Hide, restarting the refresh timer and
                // prefetching the next ad.
                if( currentAd != null )
                {
                    if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native showing");
                    UpdatePosition();
                    SetVisible(true);

                    ScheduleRefresh(refreshSeconds);
                    LoadAd();
                    return;
                }

                if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native ad not loaded yet, it will show once loaded");
                // The ad appears from OnAdLoaded once it arrives, since isShowRequested is now
                // set.
                LoadAd();
            }
        });
    }

    /**
     * Keeps the loader and both ads, so a later Show can reuse currentAd.
     */
    public void Hide()
    {
        currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if( advertView == null )
                {
                    AVUtils.LogError("Tried to hide the native ad, but the native ad does not exist!");
                    return;
                }

                if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native hiding");
                HideAdView();
            }
        });
    }

    /**
     * Clearing isShowRequested makes any pending Refresh or later load leave the ad hidden; a
     * waiting delayed reload still runs.
     */
    private void HideAdView()
    {
        isShowRequested = false;
        if( scheduledRefreshAction != null ) scheduledRefreshAction.cancel(false);
        SetVisible(false);
    }

    /**
     * Returns without effect when nothing was created. Hiding first lets the callback hear about
     * the visibility change before the view is removed.
     */
    public void Destroy()
    {
        currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if( advertView == null ) return;

                HideAdView();
                if( scheduledDelayAction != null ) scheduledDelayAction.cancel(false);
                // Its thread ends with the ad; a later Create makes a new one when it is needed.
                if( scheduledDelayService != null ) scheduledDelayService.shutdown();
                scheduledDelayService = null;

                GetContentView().removeOnLayoutChangeListener(layoutChangeListener);

                ViewParent viewParent = advertView.getParent();
                if( viewParent instanceof ViewGroup )
                {
                    ((ViewGroup) viewParent).removeView(advertView);
                }

                advertView.destroy();
                advertView = null;
                // With the loader gone LoadAd does nothing, and ads that arrive later are
                // destroyed in OnAdLoaded because advertView is null.
                adLoader = null;
                DestroyAd(currentAd);
                DestroyAd(pendingAd);
                currentAd = null;
                pendingAd = null;
                if( AVAdMobManager.verboseLoggingEnabled ) AVUtils.Log("Native Destroyed");
            }
        });
    }

    /**
     * Accepts null so callers can pass either ad field without checking it.
     */
    private void DestroyAd(NativeAd _ad)
    {
        if( _ad == null ) return;
        _ad.destroy();
    }

    /**
     * The view's visibility is always applied, but the callback fires only on a change; two calls
     * with true in a row notify once.
     */
    private void SetVisible(boolean _visible)
    {
        if( advertView != null ) advertView.setVisibility(_visible ? View.VISIBLE : View.GONE);

        if( isVisible == _visible ) return;
        isVisible = _visible;
        callback.OnVisibilityChanged(_visible);
    }

    /**
     * Turns the fractional frame into pixels on the current content view, then updates the details
     * layout and icon for that size.
     */
    private void UpdatePosition()
    {
        if( advertView == null ) return;

        View contentView = GetContentView();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                Math.round(frameWidth * contentView.getWidth()),
                Math.round(frameHeight * contentView.getHeight()));

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.leftMargin = Math.round(frameLeft * contentView.getWidth());
        layoutParams.topMargin = Math.round(frameTop * contentView.getHeight());
        advertView.setLayoutParams(layoutParams);
        // Keeps the ad above content views added after it.
        advertView.bringToFront();

        // Wider than tall counts as wide; a square frame uses the tall layout.
        UpdateDetailsPlacement(layoutParams.width > layoutParams.height, layoutParams.height);
        UpdateEdgeIconSize(layoutParams.height);

        if( AVAdMobManager.verboseLoggingEnabled )
            AVUtils.Log("Native UpdatePosition() layoutParams. Width = " + layoutParams.width + ". Height = " + layoutParams.height + ". Left = " + layoutParams.leftMargin + ". Top = " + layoutParams.topMargin);
    }

    /**
     * Wide: media and details sit side by side, each with weight 1, so they split the width. Tall:
     * media takes the height left over and the details wrap below it.
     */
    private void UpdateDetailsPlacement(boolean isWide, int frameHeight)
    {
        if( detailsView == null ) return;

        int margin = currentActivity.getResources().getDimensionPixelSize(R.dimen.av_native_margin);
        int detailsMargin = mediaToEdges ? 0 : margin;

        LinearLayout.LayoutParams mediaLayoutParams;
        LinearLayout.LayoutParams detailsLayoutParams;
        if( isWide )
        {
            mediaLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            detailsLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            detailsLayoutParams.setMarginStart(detailsMargin);
        }
        else
        {
            mediaLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            detailsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            detailsLayoutParams.topMargin = detailsMargin;
        }

        backgroundView.setOrientation(isWide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mediaView.setLayoutParams(mediaLayoutParams);
        detailsView.setLayoutParams(detailsLayoutParams);

        bodyMaxLines = GetBodyMaxLines(isWide, frameHeight, margin);
        // At least one line is set because a zero result is handled by hiding the body instead.
        bodyView.setMaxLines(Math.max(bodyMaxLines, 1));
        UpdateBodyVisibility();
    }

    /**
     * For example, a wide 400 px frame with a 16 px margin leaves 368 px; minus a 100 px header,
     * an 80 px call to action and 32 px of margins leaves 156 px, which at a 40 px line height is
     * 3 lines, capped to 2. Tall frames first subtract the minimum video height plus the media
     * margin.
     */
    private int GetBodyMaxLines(boolean isWide, int frameHeight, int margin)
    {
        // Calculate how much the details view has to fill with the content that is required to be shown, such as headline and cta
        int detailsHeight = frameHeight - (margin * 2);
        if( !isWide )
        {
            int minimumMediaHeight = Math.round(MinimumVideoSizeDp * currentActivity.getResources().getDisplayMetrics().density);
            int mediaMargin = mediaToEdges ? 0 : margin;
            detailsHeight -= (minimumMediaHeight + mediaMargin);
        }

        // Measure the header at its natural size
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        headerView.measure(measureSpec, measureSpec);
        int callToActionHeight = currentActivity.getResources().getDimensionPixelSize(R.dimen.av_native_cta_height);
        int bodyHeight = detailsHeight - headerView.getMeasuredHeight() - callToActionHeight - (margin * 2);

        // Zero lines hides the body when there is no room for it
        return Math.max(0, Math.min(MaximumBodyLines, bodyHeight / bodyView.getLineHeight()));
    }

    /**
     * Hidden when there is no ad, the body is empty, or no body line fits.
     */
    private void UpdateBodyVisibility()
    {
        if( bodyView == null ) return;
        boolean hasBodyContent = currentAd != null && !TextUtils.isEmpty(currentAd.getBody());
        bodyView.setVisibility(hasBodyContent && bodyMaxLines > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Only for the small template with media to the edges: the icon's width equals the frame
     * height and it fills that height.
     */
    private void UpdateEdgeIconSize(int frameHeight)
    {
        if( !mediaToEdges || templateType != TemplateSmall ) return;

        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(frameHeight, LinearLayout.LayoutParams.MATCH_PARENT);
        iconLayoutParams.setMarginEnd(currentActivity.getResources().getDimensionPixelSize(R.dimen.av_native_margin));
        iconView.setLayoutParams(iconLayoutParams);
    }

    /**
     * Before the content view is laid out its size is 0, so any frame fails. For example, 0.05 of
     * 1080 px at density 2.625 is about 20.6 dp, under the 32 dp minimum.
     */
    private boolean IsFrameLargeEnough()
    {
        View contentView = GetContentView();
        float density = currentActivity.getResources().getDisplayMetrics().density;
        float widthDp = frameWidth * contentView.getWidth() / density;
        float heightDp = frameHeight * contentView.getHeight() / density;
        return widthDp >= MinimumSizeDp && heightDp >= MinimumSizeDp;
    }

    /**
     * Applies only to video ads. The check is posted so it reads the media view's laid-out size,
     * and it only logs; the ad stays visible.
     */
    private void CheckMediaViewSize()
    {
        if( mediaView == null || currentAd.getMediaContent() == null || !currentAd.getMediaContent().hasVideoContent() )
        {
            return;
        }

        mediaView.post(new Runnable()
        {
            public void run()
            {
                float density = currentActivity.getResources().getDisplayMetrics().density;
                float widthDp = mediaView.getWidth() / density;
                float heightDp = mediaView.getHeight() / density;
                if( widthDp >= MinimumVideoSizeDp && heightDp >= MinimumVideoSizeDp )
                {
                    return;
                }

                AVUtils.LogError("Native media view is smaller than the " + MinimumVideoSizeDp + "dp minimum for video ads. Make the native ad frame larger");
            }
        });
    }

    /**
     * The activity's content frame, which addContentView adds the advert view into and whose size
     * the frame fractions use.
     */
    private View GetContentView()
    {
        return currentActivity.findViewById(android.R.id.content);
    }

}
