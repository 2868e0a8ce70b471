/*
 * Starts the SDK once per process and then serves as its static front end for analytics events,
 * overlay bookmarks and consent. Create copies its settings into the static fields of IVUtils and
 * Analytics, and creationState ensures that only the first call does the heavy work. That call
 * builds the recorder and scores how likely this is the app's first session. If no device id is
 * saved, it registers the device with a hardware profile; otherwise it starts a session with the
 * saved id. Both network calls use OkHttp's blocking execute on the calling thread, and either
 * outcome ends in state 3.
 */
package com.zenravex.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds per-process state in a lazily created singleton plus static fields; static methods reach
 * the instance through getInstance.
 */
public class ZenraVex
{
    //region Fields
    public static ZenraVex instance;
    /**
     * Set on every Create call; the package manager, activity manager, caches and resources are
     * all read through it.
     */
    public Activity activity;
    /**
     * Sent as the "sdk" field in both request bodies; IVDoTheRoar can replace it together with
     * sdkVersion.
     */
    public static String platformName = "android";
    public static String sdkVersion = "1.8.3";
    /**
     * Stays null when Create finds no internet, so SetConsentStatus checks for null before
     * touching it.
     */
    public ScreenRecorder recorder;
    public String engineName;
    //endregion

    public static ZenraVex getInstance() {
        // Built on the first call; every later call returns the same object, so the activity and
        // recorder set by Create are shared.
        if (instance == null) {
            IVUtils.log("ZenraVex create instance.");
            instance = new ZenraVex();
        }
        return instance;
    }

    /**
     * Creation state on this device.
     * 1 = not created yet. 2 = currently creating. 3 = finished creating.
     * If we don't have network, we still consider the creation "completed".
     */
    public static int creationState = 1;

    public static void Create(Activity activity, SurfaceView surfaceView, String developerKey, String projectKey, boolean produceDebugLogs, boolean requireConsent, IVConsentFormShowTrigger consentFormShowTrigger, String engineName)
    {
        // Overwritten on every Create call, including calls that skip creation because
        // creationState is no longer 1.
        creationTime = Calendar.getInstance().getTime();

        IVUtils.log("Creation started");
        // These static settings are replaced on every call, even repeated ones, so the last
        // caller's debug and consent options win.
        IVUtils.context = activity;
        IVUtils.debugMode = produceDebugLogs;
        IVUtils.consentRequired = requireConsent;
        IVUtils.engineName = engineName;
        IVUtils.consentTrigger = consentFormShowTrigger;
        // A fresh ResolutionConfig replaces any earlier one on every call.
        session = new ResolutionConfig();

        final ZenraVex _this = getInstance();

        IVUtils.log("Creation in progress");
        _this.activity = activity;

        // Only create if we're not already creating!
        if (ZenraVex.creationState == 1)
        {
            // Set state to Creating ASAP to prevent another instance of this class from noticing our currently ongoing creation.
            ZenraVex.creationState = 2;

            // If we don't have an internet connection, we have successfully created. Immediately! Yay!?
            if (!IVUtils.hasInternet()) {
                IVUtils.log("No internet available! Short-circuiting to CreationStatus.Created and exiting.");
                // creationState never returns to 1, so a process that starts offline never creates
                // a recorder or contacts the server later.
                ZenraVex.creationState = 3;
            } else {
                // Created before any network request, so it exists even if registration or session
                // start fails.
                _this.recorder = new ScreenRecorder(activity, surfaceView, developerKey, projectKey);
                IVUtils.log("Recorder Instance created.");

                String packageName = _this.activity.getPackageName();
                String appVersion = "Unknown";

                try {
                    PackageInfo packageInfo = _this.activity.getPackageManager().getPackageInfo(packageName, 0);
                    // On any failure the "Unknown" default is kept, and that value is sent in the
                    // request body.
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    // Version stays "Unknown".
                }

                // Stored before the requests so Analytics has the version even if they fail.
                Analytics.appVersion = appVersion;

                ActivityManager activityManager = (ActivityManager) _this.activity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);

                // Bytes are divided by 1048576 to give MiB, truncated by the int cast, e.g.
                // 4294967296 bytes gives 4096.
                int totalRAM = (int) (memoryInfo.totalMem / 1048576L);
                int availableRAM = (int)(memoryInfo.availMem / 1048576L);

                // Plausibility (0-100) that this is the first session of the app.
                int firstLaunch = 0; // Untrusted
                // A stored marker means a previous launch got this far, so firstLaunch stays 0.
                if (IVUtils.context.getSharedPreferences("com.zenravex.core.prefs", 0).contains("IVM_HasOpened")) {
                    IVUtils.log("GetFirstSessionPlausability:: The Pref has been set. This is definitely not the first session.");
                } else {
                    // The marker is written before scoring, so every later launch takes the branch
                    // above; apply saves it asynchronously.
                    SharedPreferences.Editor editor = IVUtils.context.getSharedPreferences("com.zenravex.core.prefs", 0).edit();
                    editor.putBoolean("IVM_HasOpened", true);
                    editor.apply();

                    boolean installedJustNow = false;
                    try {
                        PackageInfo packageInfo = _this.activity.getPackageManager().getPackageInfo(_this.activity.getPackageName(), 0);
                        // If the last update is at most 10000 ms after first install, the score is
                        // set to 100.
                        if (packageInfo.lastUpdateTime - packageInfo.firstInstallTime <= 10000L) {
                            IVUtils.log("GetFirstSessionPlausability:: FirstInstallTime is equal to LastUpdateTime and the Pref hasn't been set. This is definitely the first session.");
                            installedJustNow = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Fall through to the remaining checks.
                    }

                    int apiLevel = Build.VERSION.SDK_INT;
                    // The score ladder is 100, 75, 50 or 25, and it stays 0 when the OS reports
                    // earlier process exits.
                    if (installedJustNow) {
                        firstLaunch = 100;
                    } else if (apiLevel < Build.VERSION_CODES.R) {
                        // This is the activity's own preference file, the same one
                        // GetConsentStatus reads, so a stored consent makes it non-empty and skips
                        // the 75 here.
                        if (_this.activity.getPreferences(0).getAll().isEmpty()) {
                            IVUtils.log("GetFirstSessionPlausability:: Default Prefs are empty, this is probably the first session");
                            firstLaunch = 75;
                        } else {
                            // Process start time as wall-clock time.
                            long startupTime;
                            // Wall-clock start equals now minus uptime since process start, e.g.
                            // now 1000000 ms, uptime 50000 and start uptime 45000 give 995000.
                            if (apiLevel >= Build.VERSION_CODES.N) {
                                startupTime = System.currentTimeMillis()
                                        - (SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis());
                            } else {
                                // Before API 24 getStartUptimeMillis is unavailable, so the
                                // process's elapsed CPU time is subtracted from the current time
                                // instead.
                                startupTime = System.currentTimeMillis() - android.os.Process.getElapsedCpuTime();
                            }

                            File cacheDir = _this.activity.getCacheDir();
                            if (cacheDir.exists()) {
                                IVUtils.log("GetFirstSessionPlausability:: _cacheDirExists. LastModified = "
                                        + DateFormat.getInstance().format(new Date(cacheDir.lastModified())) + "StartupTime = "
                                        + DateFormat.getInstance().format(new Date(startupTime)));
                                // A cache directory last changed more than 10 s before this
                                // process started points to an earlier run and scores 25; anything
                                // newer is inconclusive at 50.
                                if (cacheDir.lastModified() < startupTime - 10000L) {
                                    IVUtils.log("GetFirstSessionPlausability:: Cache was modified before the StartupTime. This is probably not the first session.");
                                    firstLaunch = 25;
                                } else {
                                    IVUtils.log("GetFirstSessionPlausability:: All checks have fallen through. Cannot accurately determine first session.");
                                    firstLaunch = 50;
                                }
                            } else {
                                IVUtils.log("GetFirstSessionPlausability:: Cache does not exist. This is probably the first session.");
                                firstLaunch = 75;
                            }
                        }
                    } else if (!activityManager.getHistoricalProcessExitReasons(getInstance().activity.getPackageName(), 0, 1).isEmpty()) {
                        IVUtils.log("GetFirstSessionPlausability:: The OS has record of previous app deaths. This cannot be the first session.");
                    } else {
                        IVUtils.log("GetFirstSessionPlausability:: The OS has no record of previous app deaths. This must be the first session.");
                        firstLaunch = 100;
                    }
                }

                // An empty saved id selects device registration; any other value starts a session
                // with that id.
                String deviceId = IVUtils.getPref("AVClearViewDeviceId");

                if (deviceId.isEmpty()) {

                    // The hardware profile is collected only on the registration path, not for
                    // later sessions.
                    final DisplayMetrics metrics = _this.activity.getResources().getDisplayMetrics();
                    final int width = metrics.widthPixels;
                    final int height = metrics.heightPixels;
                    final String resolution = width + "x" + height;
                    // SUPPORTED_ABIS lists the ABIs in preference order, so index 0 is the
                    // device's primary ABI.
                    final String cpu = Build.HARDWARE + " (" + Build.SUPPORTED_ABIS[0] + ")";
                    String gpu = null;

                    // glGetString only works with a current EGL context on this thread; without
                    // one, the fallbacks below are tried.
                    if (EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT) {
                        gpu = GLES10.glGetString(GLES10.GL_VENDOR);
                    }

                    // Try other ideas
                    if (gpu == null) {
                        // Each source is tried only while gpu is still null; readFirstLine returns
                        // null for missing, empty or unreadable files, so the chain keeps going.
                        // An empty string stops it.
                        gpu = NativeGpuInfo.getVulkanGpuVendor();
                    }
                    if (gpu == null) {
                        gpu = readFirstLine("/sys/class/kgsl/kgsl-3d0/gpu_model");
                    }
                    if (gpu == null) {
                        gpu = readFirstLine("/proc/gpuinfo");
                    }
                    if (gpu == null) {
                        gpu = readFirstLine("/sys/class/kgsl/kgsl-3d0/gpu_pwrlevel");
                    }
                    if (gpu == null) { // Hail mary
                        // Build.HARDWARE is the last fallback, so gpu is not null when it reaches
                        // the body.
                        gpu = Build.HARDWARE;
                    }

                    String countryIso = "";
                    String carrierName = "";

                    // Without telephony, country and carrier stay empty strings in the body.
                    if (_this.activity.getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        TelephonyManager telephonyManager = ((TelephonyManager) _this.activity.getSystemService(Context.TELEPHONY_SERVICE));

                        // Separate try blocks keep a failure for one value from losing the other.
                        try {
                            countryIso = telephonyManager.getNetworkCountryIso();
                        } catch (Exception e) {
                            IVUtils.log("Can't get Country ISO." + IVUtils.stackTraceOf(e));
                        }

                        try {
                            carrierName = telephonyManager.getSimOperatorName();
                        } catch (Exception e) {
                            IVUtils.log("Can't get Sim Operator Name." + IVUtils.stackTraceOf(e));
                        }
                    }

                    // Register Device.
                    IVUtils.log("Beginning to Register Device... SDK = " + ZenraVex.platformName);

                    // Every field here passes true as the last argument to formatField; only the
                    // final "package" field passes false before the closing brace. The timezone
                    // value is the zone offset in milliseconds at this moment, e.g. 7200000 for
                    // UTC+2.
                    String jsonString = "{" + ErrorReporter.formatField("developer", developerKey, true) + ErrorReporter.formatField("project", projectKey, true) + ErrorReporter.formatField("country", countryIso, true) + ErrorReporter.formatField("osVersion", Build.VERSION.RELEASE, true) + ErrorReporter.formatField("apiLevel", Build.VERSION.SDK_INT, true) + ErrorReporter.formatField("platform", "ANDROID", true) + ErrorReporter.formatField("ramMB", totalRAM, true) + ErrorReporter.formatField("screenResolution", resolution, true) + ErrorReporter.formatField("cpu", cpu, true) + ErrorReporter.formatField("gpu", gpu, true) + ErrorReporter.formatField("manufacturer", Build.MANUFACTURER, true) + ErrorReporter.formatField("model", Build.MODEL, true) + ErrorReporter.formatField("carrier", carrierName, true) + ErrorReporter.formatField("appVersion", appVersion, true) + ErrorReporter.formatField("sdk", ZenraVex.platformName, true) + ErrorReporter.formatField("sdkVersion", ZenraVex.sdkVersion, true) + ErrorReporter.formatField("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true) + ErrorReporter.formatField("storageFreeMB", availableRAM, true) + ErrorReporter.formatField("first", firstLaunch, true);

                    // List available AVC encoders.
                    MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
                    // ALL_CODECS also lists codecs that are not meant for normal playback, so
                    // every installed encoder is seen.
                    MediaCodecInfo[] codecInfos = list.getCodecInfos();

                    StringBuilder sb = new StringBuilder();

                    // Collects the names of encoders that support video/avc, each followed by a
                    // semicolon, e.g. "a;b;"; with no match the field is an empty string.
                    for (MediaCodecInfo codecInfo : codecInfos) {
                        if (!codecInfo.isEncoder()) {
                            continue;
                        }

                        String[] types = codecInfo.getSupportedTypes();

                        for (String type : types) {
                            if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                                sb.append(codecInfo.getName());
                                sb.append(";");
                            }
                        }

                    }

                    jsonString += ErrorReporter.formatField("encoders", sb.toString(), true);
                    // The last field passes false, unlike all the fields before it, and the
                    // closing brace is appended next.
                    jsonString += ErrorReporter.formatField("package", packageName, false);

                    jsonString += "}";

                    // Uses OkHttp's create(String, MediaType) overload with ErrorReporter's JSON
                    // media type.
                    RequestBody registerDeviceBody = RequestBody.create(jsonString, ErrorReporter.jsonMediaType);

                    // The host name is built by prepending developerKey to the service domain, so
                    // the key is part of the address.
                    Request registerDeviceRequest = new Request.Builder()
                            .url("https://" + developerKey + "poll.telemetry.example/device/register")
                            .post(registerDeviceBody)
                            .build();

                    // try-with-resources closes the response; execute blocks until the server
                    // answers or the call fails.
                    try (Response response = ErrorReporter.httpClient.newCall(registerDeviceRequest).execute()) {
                        if (!response.isSuccessful())
                            Log.e("ZenraVex.Core", "Init failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
                        else {
                            // A missing "data" object or a body that is not valid JSON throws, and
                            // the catch below handles it.
                            JSONObject devData = new JSONObject(response.body().string()).getJSONObject("data");
                            // A server error wins over device data; a body with neither is only
                            // logged.
                            if (devData.has("error")) {
                                JSONObject error = devData.getJSONObject("error");
                                Log.e("ZenraVex.Core", "Register failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
                            } else if (devData.has("device")) {
                                JSONObject device = devData.getJSONObject("device");
                                deviceId = device.getString("id");
                                // The id is saved first, and Analytics then reads it back from
                                // preferences rather than from the local variable.
                                IVUtils.setPref("AVClearViewDeviceId", deviceId);
                                Analytics.deviceId = IVUtils.getPref("AVClearViewDeviceId");
                                IVUtils.setPref("com.zenravex.core.country", device.getString("country"));
                                // The country and session data are saved only when registration
                                // returns a device object.
                                IVUtils.saveSessionData(devData);
                            } else {
                                Log.e("ZenraVex.Core", "Init ERROR. No device data found!");
                            }
                        }
                    } catch (Exception ex) {
                        // Network and JSON failures are logged here and do not stop creation from
                        // finishing.
                        ErrorLogger.logError(ex, new StringBuilder("Init failed! Something went wrong contacting the server. "), "ZenraVex.Core");
                    }

                    // Set whatever the outcome, so a failed registration is not retried in this
                    // process; the next launch registers again because no id was saved.
                    ZenraVex.creationState = 3;
                } else {
                    deviceId = IVUtils.getPref("AVClearViewDeviceId");

                    // Start Session.
                    IVUtils.log("Beginning to Start Session... SDK = " + ZenraVex.platformName);
                    // A shorter body than registration: the saved device id replaces the hardware
                    // profile, and storageFreeMB is the last field, passing false.
                    String jsonString = "{" + ErrorReporter.formatField("developer", developerKey, true) + ErrorReporter.formatField("project", projectKey, true) + ErrorReporter.formatField("device", deviceId, true) + ErrorReporter.formatField("osVersion", Build.VERSION.RELEASE, true) + ErrorReporter.formatField("apiLevel", Build.VERSION.SDK_INT, true) + ErrorReporter.formatField("appVersion", appVersion, true) + ErrorReporter.formatField("sdk", ZenraVex.platformName, true) + ErrorReporter.formatField("sdkVersion", ZenraVex.sdkVersion, true) + ErrorReporter.formatField("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true) + ErrorReporter.formatField("storageFreeMB", availableRAM, false) + "}";
                    RequestBody startSessionBody = RequestBody.create(jsonString, ErrorReporter.jsonMediaType);
                    Request startSessionRequest = new Request.Builder()
                            .url("https://" + developerKey + "poll.telemetry.example/device/session/start")
                            .post(startSessionBody)
                            .build();

                    try (Response response = ErrorReporter.httpClient.newCall(startSessionRequest).execute()) {
                        if (response.isSuccessful()) {
                            String resBody = response.body().string();
                            IVUtils.log("StartSession success. ReturnJSON =\n" + resBody);
                            JSONObject sessionData = new JSONObject(resBody).getJSONObject("data");

                            // A server error is logged and leaves stored session data untouched.
                            if (sessionData.has("error")) {
                                JSONObject error = sessionData.getJSONObject("error");
                                Log.e("ZenraVex.Core", "StartSession failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
                            } else {
                                IVUtils.log("StartSession success. Loading session data.");
                                // A missing "country" key throws before saveSessionData runs, and
                                // the catch below logs it.
                                IVUtils.setPref("com.zenravex.core.country", sessionData.getString("country"));
                                IVUtils.saveSessionData(sessionData);
                            }
                        } else {
                            IVUtils.log("StartSession failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
                        }
                    } catch (Exception ex) {
                        IVUtils.log("StartSession failed! Something went wrong contacting the server. " + IVUtils.stackTraceOf(ex));
                    }

                    // As with registration, the session counts as created even when the request
                    // failed.
                    ZenraVex.creationState = 3;
                }

                // Trigger consent if needed.
                if (IVUtils.consentRequired && GetConsentStatus() == IVConsentStatus.Required && IVUtils.consentTrigger == IVConsentFormShowTrigger.AutomaticOnStartup) {
                    ShowConsentForm();
                }
            }
        }

        // Runs on every call, including offline and repeated ones; the device id is re-read from
        // preferences, so it reflects a registration only if one was saved.
        Analytics.developerKey = developerKey;
        Analytics.projectKey = projectKey;
        Analytics.deviceId = IVUtils.getPref("AVClearViewDeviceId");
    }

    public static Date creationTime;
    public static ResolutionConfig session;

    //region Analytics

    private static void IVDoTheRoar(String sdkName, String sdkVersion) {
        // Replaces the values sent in the "sdk" and "sdkVersion" fields of both request bodies.
        ZenraVex.platformName = sdkName;
        ZenraVex.sdkVersion = sdkVersion;
    }

    public static void LogEvent(String eventName) {
        // Passes an empty parameter array rather than null.
        Analytics.logEvent(eventName, new IVAnalyticsParameter[0]);
    }

    public static void LogInAppPurchase(String currentScreenName, String item, String currency, float price) {
        String eventName = "InAppPurchase";

        // The four parameters are always built in this fixed order: screen name, item, currency,
        // price.
        IVAnalyticsParameter[] params = new IVAnalyticsParameter[4];
        params[0] = new IVAnalyticsParameter(IVParameterName.ScreenName, currentScreenName);
        params[1] = new IVAnalyticsParameter(IVParameterName.Item, item);
        params[2] = new IVAnalyticsParameter(IVParameterName.Currency, currency);
        params[3] = new IVAnalyticsParameter(IVParameterName.Price, price);

        Analytics.logEvent(eventName, params);
    }

    public static void LogEvent(String eventName, IVAnalyticsParameter[] params) {
        Analytics.logEvent(eventName, params);
    }

    public static void LogEvent(String eventName, String string) {
        // Overloads without a key use IVParameterName.Value and wrap the value in a one-element
        // array.
        LogEvent(eventName, IVParameterName.Value, string);
    }

    public static void LogEvent(String eventName, int i) {
        LogEvent(eventName, IVParameterName.Value, i);
    }

    public static void LogEvent(String eventName, float i) {
        LogEvent(eventName, IVParameterName.Value, i);
    }

    public static void LogEvent(String eventName, boolean bool) {
        LogEvent(eventName, IVParameterName.Value, bool);
    }

    public static void LogEvent(String eventName, IVParameterName key, String string)
    {
        // Each typed overload wraps its value in a one-element array and forwards it to
        // LogEvent(String, IVAnalyticsParameter[]).
        IVAnalyticsParameter[] params = new IVAnalyticsParameter[1];
        params[0] = new IVAnalyticsParameter(key, string);
        ZenraVex.LogEvent(eventName, params);
    }

    public static void LogEvent(String eventName, IVParameterName key, int i) {
        IVAnalyticsParameter[] params = new IVAnalyticsParameter[1];
        params[0] = new IVAnalyticsParameter(key, i);
        ZenraVex.LogEvent(eventName, params);
    }

    public static void LogEvent(String eventName, IVParameterName key, float i) {
        IVAnalyticsParameter[] params = new IVAnalyticsParameter[1];
        params[0] = new IVAnalyticsParameter(key, i);
        ZenraVex.LogEvent(eventName, params);
    }

    public static void LogEvent(String eventName, IVParameterName key, boolean bool) {
        IVAnalyticsParameter[] params = new IVAnalyticsParameter[1];
        params[0] = new IVAnalyticsParameter(key, bool);
        ZenraVex.LogEvent(eventName, params);
    }

    //endregion Analytics

    /**
     * Set Overlay Stats bookmark.
     *
     * @param bookmarkName Name of the Bookmark with an ON or OFF state.
     * @param sampleValue  Whether this event's name is enabled or disabled.
     */
    public static void ToggleBookmark(String bookmarkName, boolean sampleValue) {
        // Each bookmark is a map with "name" and "samples" keys in OverlayStats.bookmarks; a
        // linear search takes the first one whose name equals bookmarkName.
        HashMap<String, Object> bookmarkItem = null;

        ArrayList<Object> bookmarkSamples = null;
        for (int i = 0; i < OverlayStats.bookmarks.size(); i++) {
            Object foundBookmarkName = OverlayStats.bookmarks.get(i).get("name");
            // bookmarkName must not be null, since equals is called on it.
            if (bookmarkName.equals(foundBookmarkName)) {
                bookmarkItem = OverlayStats.bookmarks.get(i);
                // The samples entry is cast unchecked to a list; any other stored type throws
                // ClassCastException.
                bookmarkSamples = ((ArrayList<Object>) bookmarkItem.get("samples"));
                break;
            }
        }

        if (bookmarkItem == null) {
            bookmarkItem = new HashMap<>();
            bookmarkItem.put("name", bookmarkName);
            OverlayStats.bookmarks.add(bookmarkItem);
        }

        // Covers both a new bookmark and an existing one that has no samples entry.
        if (bookmarkSamples == null) {
            bookmarkSamples = new ArrayList<>();
            bookmarkItem.put("samples", bookmarkSamples);
        }

        // If we're paused, just add a new sample (starting fresh),
        // else modify the most recent sample, which is always the newest one
        if (!OverlayStats.isPaused && !bookmarkSamples.isEmpty()) {
            HashMap<String, Object> sample = (HashMap<String, Object>) bookmarkSamples.get(bookmarkSamples.size() - 1);
            // The time is stored as a long, so any fraction is dropped.
            sample.put("t", (long) OverlayStats.currentTime);
            sample.put("on", sampleValue);
        } else {
            HashMap<String, Object> sample = new HashMap<>();
            sample.put("t", (long) OverlayStats.currentTime);
            sample.put("on", sampleValue);
            bookmarkSamples.add(sample);
        }
    }

    //region GDPR
    public static void SetConsentStatus(IVConsentStatus consentStatus) {
        // A null status throws NullPointerException, because switch on an enum reads its ordinal.
        switch (consentStatus) {
            case Required: {
                // Stored consent is cleared, so GetConsentStatus reports Required again when
                // consent is required.
                IVUtils.resetConsent();
                if (ZenraVex.getInstance().recorder != null && ZenraVex.getInstance().recorder.recording) {
                    IVUtils.log("ZenraVex.Core:: SetConsentStatus: Setting consent to REQUIRED. A recording is currently in progress which will now be aborted.");
                    ZenraVex.getInstance().recorder.abortRecording();
                }
                break;
            }
            case Obtained: {
                // Only stores the choice; no recording is started here.
                IVUtils.setConsent(true);
                break;
            }
            case Declined: {
                IVUtils.setConsent(false);
                // A running recording is aborted so no capture continues after consent is
                // declined.
                if (ZenraVex.getInstance().recorder != null && ZenraVex.getInstance().recorder.recording) {
                    IVUtils.log("ZenraVex.Core:: SetConsentStatus: Setting consent to DECLINED. A recording is currently in progress which will now be aborted.");
                    ZenraVex.getInstance().recorder.abortRecording();
                }
                break;
            }
            case NotRequired: // If NotRequired is passed, the developer has set an invalid value here. (This is iOS only)
                // NotRequired is only logged, and stored consent is left as it was.
                IVUtils.log("ZenraVex.Core:: SetConsentStatus ERROR! -> iOS requires consent from the user. Setting consent status to IVConsentStatusNotRequired is no longer supported on this platform.");
                break;
        }
    }

    public static void ShowConsentForm() {
        // Delegates to IVUtils.showConsentForm.
        IVUtils.showConsentForm();
    }

    public static IVConsentStatus GetConsentStatus() {
        // Reads the preferences lazily from IVUtils.context, which is set only by Create, so
        // Create must run first.
        if (IVUtils.preferences == null) {
            IVUtils.preferences = IVUtils.context.getPreferences(0);
        }
        if (!IVUtils.preferences.contains("ZenraVexGivenConsent")) {
            // With no stored answer, the result depends only on the consentRequired flag passed to
            // Create.
            return IVUtils.consentRequired ? IVConsentStatus.Required : IVConsentStatus.NotRequired;
        } else {
            if (IVUtils.preferences == null) {
                IVUtils.preferences = IVUtils.context.getPreferences(0);
            }
            // A stored answer decides on its own: true gives Obtained, false gives Declined.
            return IVUtils.preferences.getBoolean("ZenraVexGivenConsent", false) ? IVConsentStatus.Obtained : IVConsentStatus.Declined;
        }
    }
    //endregion

    public static String readFirstLine(String path) {
        // Returns the trimmed first line, or null when the file is missing, empty or unreadable;
        // the GPU fallback chain relies on that null.
        File file = new File(path);

        if (!file.exists()) {
            Log.e("ZenraVex.Core", "File path does not exist: \"" + path + "\"");
            return null;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String firstLine = reader.readLine();
            return firstLine != null ? firstLine.trim() : null;
        } catch (IOException e) {
            // Unreadable files, including ones the process may not open, are logged and return
            // null instead of throwing.
            Log.e("ZenraVex.Core", "IOException for path: \"" + path + "\". Message = " + e.getMessage());
        }

        return null;
    }
}
