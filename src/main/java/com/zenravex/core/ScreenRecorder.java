/*
 * Records an activity's SurfaceView into chunked H.264 MP4 files, together with a WebVTT file of
 * frame-rate readings and a JSON metadata file of touch traces, and hands each finished chunk to
 * an upload. prepareRecording chooses and configures an encoder, its input surface and a muxer.
 * startRecording then runs a loop on a capture thread: captureFrame copies the view into a bitmap,
 * drawOverlayFrame paints that bitmap onto the encoder surface, and drainEncoder, on a
 * single-thread executor, moves encoded buffers into the muxer. The muxer and the chunk clock
 * recordStartNanos start on the first non-config output buffer. stopRecording finishes the files,
 * queues the upload and, for a completed chunk with time left, prepares and starts the next chunk
 * on the looper handler.
 */
package com.zenravex.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class ScreenRecorder
{
    private final static String TAG = "ZenraVex.Core";

    /**
     * Reason codes for stopRecording. CHUNK_COMPLETE is the only negative one, and stopRecording
     * goes on to a new chunk only for a negative reason. Any other reason ends the session, and
     * the chunk is then measured by elapsed time rather than by chunkSeconds.
     */
    public final static int RECORDING_LIMIT_REACHED = 0;
    public final static int SURFACE_DESTROYED = 1;
    public final static int FOCUS_LOST = 2;
    public final static int CHUNK_COMPLETE = -1;

    private final static String MIME_TYPE = "video/avc";

    /**
     * Frame-rate readings from startFpsMonitor, which counts how often its self-reposting runnable
     * runs on the looper. lowestFps and highestFps start at values that any real reading replaces,
     * and they are never reset, so they span every chunk of this instance. fpsSnapshotPending
     * tells updateSubtitles that a new one-second reading is ready.
     */
    public float currentFps = 0f;
    public float lowestFps = 100000f;
    public float highestFps = -1f;
    /**
     * Time of the previous monitor pass. Null means there is no baseline, which the monitor sets
     * whenever focus or the surface is lost or recording is paused, so the gap is not counted.
     */
    public AtomicLong lastFpsNanos = null;
    public float fpsAccumulator = 0f;
    public int fpsFrameCount = 0;
    public boolean fpsSnapshotPending = false;

    /**
     * Number of the chunk being recorded. It starts at 1 and stopRecording raises it before each
     * following chunk; drainEncoder passes whether it is still 1 or less to overlayStats.
     */
    public int firstChunkFlag = 1;
    /**
     * Seconds recorded over all chunks so far, compared with the session's maxSeconds.
     * chunkSeconds is the length of the current chunk, after which scheduleCapture ends it.
     */
    public int recordedSeconds = 0;
    public int chunkSeconds;

    /**
     * Generated in startRecording. It is null when generation fails, and then drainEncoder adds no
     * audio track.
     */
    public SilentAudioFrames silentAudio;

    public final String developerKey;
    public final String projectKey;

    // Encoder pipeline
    public Surface inputSurface;
    public MediaMuxer muxer;
    public MediaCodec encoder;
    public Handler looperHandler;
    public HandlerThread pixelCopyThread;
    public Handler captureHandler;
    public Bitmap frameBitmap;
    public String encoderName;

    public OverlayStats overlayStats;

    /**
     * The chosen codec and what configureEncoder found it supports. The two flags only decide
     * whether KEY_COMPLEXITY and KEY_QUALITY go into the format.
     */
    public MediaCodecInfo encoderInfo;
    public boolean qualityModeSupported;
    public boolean complexitySupported;

    /**
     * Both are -1 until drainEncoder adds the tracks. A video index of -1 tells drainEncoder that
     * the muxer has not started yet, and an audio index of -1 makes stopRecording skip the silent
     * audio.
     */
    public int videoTrackIndex = -1;
    public int audioTrackIndex = -1;
    /**
     * muxerStarted marks that the chunk clock is running; until then scheduleCapture ignores the
     * chunk length and overlay time is not advanced. recording gates every capture, drain and
     * touch entry point.
     */
    public boolean muxerStarted;
    public boolean callbacksRegistered;
    public boolean recording;
    /**
     * hasWindowFocus, surfaceReady and paused make drawOverlayFrame cover the frame with a notice,
     * and they make the FPS monitor drop its baseline.
     */
    public boolean hasWindowFocus = true;
    public boolean surfaceReady;
    /**
     * True only after every step of prepareRecording succeeds; startRecording refuses to run
     * otherwise.
     */
    public boolean prepared;
    public boolean paused;
    public boolean cueHeaderWritten; // Subtitles
    public ExecutorService executor;

    public final Activity activity;
    public final SurfaceView surfaceView;
    /**
     * Live touch traces. recordTouch writes them on the UI thread and drawOverlayFrame ages them
     * on the capture thread; every access is inside synchronized(touchPoints).
     */
    public final ArrayList<TouchPoint> touchPoints = new ArrayList<>();

    /**
     * recordStartNanos is set when the muxer starts. It is the base for the chunk length, overlay
     * time, subtitle cues and audio timestamps. lastCaptureNanos paces captureFrame, and
     * cueStartNanos is where the next subtitle cue begins.
     */
    public long recordStartNanos;
    public long lastEventNanos = -1L;
    public long cueStartNanos;
    public long lastCaptureNanos;
    public int frameCount;
    /**
     * sourceWidth and sourceHeight are the view size with the longer side as the width.
     * encodedWidth and encodedHeight are the size the encoder was configured with.
     */
    public int sourceWidth;
    public int sourceHeight;
    public int encodedWidth;
    public int encodedHeight;
    public int bitrateMode;

    /**
     * overlayText is drawn under the pause or focus notice when it is not empty. vttContent is
     * built up by updateSubtitles and written whole by stopRecording.
     */
    public String overlayText = "";
    public String vttContent;

    // File stuff
    public String videoPath;
    /**
     * Per-chunk names set by prepareRecording. videoId is the wall-clock millis at preparation,
     * and all three paths share sessionId_videoId as their base name.
     */
    public String videoId;
    public UUID videoUUID;
    public String vttPath;
    public String metaDataPath;
    public String deviceId;
    public String sessionId;

    /**
     * Registers a window-focus listener on the root view and activity lifecycle callbacks, once
     * for this instance. Recording itself needs prepareRecording and then startRecording.
     */
    public ScreenRecorder(Activity activity, SurfaceView surfaceView, String developerKey, String projectKey)
    {
        IVUtils.log("IVRecorder constructing...");

        this.activity = activity;
        this.surfaceView = surfaceView;
        this.developerKey = developerKey;
        this.projectKey = projectKey;

        View decorView = activity.getWindow().getDecorView();
        ViewTreeObserver observer = decorView.getRootView().getViewTreeObserver();

        observer.addOnWindowFocusChangeListener(new WindowFocusListener(this));

        firstChunkFlag = 1;
        activity.getApplication().registerActivityLifecycleCallbacks(new RecorderLifecycleCallbacks(this));
    }


    // Record the touch/interaction before its rendered as a pixel color change
    public void recordTouch(MotionEvent event)
    {
        // Touches are ignored between chunks, because stopRecording clears recording before the
        // next chunk starts. For each pointer the method finds or creates its live TouchPoint and
        // extends its path. For the stats, it appends a normalized sample to that touch's map in
        // overlayStats.touches.
        if (!recording)
        {
            return;
        }

        int action = event.getActionMasked();

        // Every pointer in the event is visited, not just the one that changed, so the moves of
        // all fingers are recorded.
        for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++)
        {
            int pointerId = event.getPointerId(pointerIndex);
            TouchPoint target = null;

            // The capture thread ages the points out of the same list while frames are drawn.
            synchronized (touchPoints)
            {
                // Only an active point with the same pointer id is reused. A lifted point that is
                // still fading stays in the list, but a new touch with that id gets a fresh
                // TouchPoint.
                for (int i = 0; i < touchPoints.size(); i++)
                {
                    TouchPoint point = touchPoints.get(i);

                    if ((point != null) && (point.pointerId == pointerId) && point.active)
                    {
                        target = point;
                        break;
                    }
                }

                if (target == null)
                {
                    target = new TouchPoint(pointerId);
                    touchPoints.add(target);
                }
            }

            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);
            target.x = x;
            target.y = y;

            // A point with no frames left starts a new path at the current position; otherwise the
            // path is extended. Each event then resets the countdown, so the fade starts from the
            // latest event. Example: at a session frameRate of 30, lifetimeFrames is 16.
            if (target.remainingFrames <= 0)
            {
                target.path.reset();
                target.path.moveTo(target.x, target.y);
            }
            else
            {
                target.path.lineTo(x, y);
            }

            target.remainingFrames = TouchPoint.lifetimeFrames;

            // On an up event only the pointer at the action index is marked as lifted and goes on
            // to the stats. The other pointers skip the stats for this event, so their samples
            // come from move events.
            if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP))
            {
                int actionIndex = event.getActionIndex();

                if (actionIndex == pointerIndex)
                {
                    target.active = false;
                }
                else
                {
                    continue;
                }
            }

            ////////////////////// OverlayStats //////////////////////////
            long currentTime = (long) OverlayStats.elapsedMillis;
            // The timestamp is OverlayStats.elapsedMillis, the millis since the muxer started as
            // captureFrame last set it. A touch before the first muxed frame gets whatever value
            // that field last held. The stats entry is matched by the pointer id as a string.
            String targetId = String.valueOf(target.pointerId);
            HashMap<String, Object> stats = null;

            for (int i = 0; i < overlayStats.touches.size(); i++)
            {
                HashMap<String, Object> entry = (HashMap<String, Object>) overlayStats.touches.get(i);

                if (targetId.equals(entry.get("id")))
                {
                    stats = entry;
                    break;
                }
            }

            boolean isNew = false;
            if (stats == null)
            {
                isNew = true;
                stats = new HashMap<>();
                overlayStats.touches.add(stats);
                stats.put("id", targetId);
                stats.put("start", currentTime);
            }

            // Lifting a finger closes the entry: end is recorded, isNew forces a final sample, and
            // the id gets the time appended, so the next touch with the same pointer id no longer
            // matches and starts a new entry. Example: pointer 0 lifted at 5234 ms is renamed
            // "05234".
            if ((action == MotionEvent.ACTION_POINTER_UP) || (action == MotionEvent.ACTION_UP))
            {
                stats.put("end", currentTime);
                stats.remove("id");
                stats.put("id", targetId + currentTime);
                isNew = true;
            }

            Object samplesObj = stats.get("samples");
            ArrayList<HashMap<String, Object>> samples;

            if (samplesObj == null)
            {
                samples = new ArrayList<>();
                stats.put("samples", samples);
                isNew = true;
            }
            else
            {
                samples = (ArrayList<HashMap<String, Object>>) samplesObj;
            }

            // deltaTime is millis since this touch started. A sample is added for a new, lifted or
            // not yet sampled touch, or when at least 100 ms have passed since the last sample.
            // Example: with the last t at 250, a delta of 320 gives 70 and no sample, and a delta
            // of 350 adds one.
            long startTime = (Long) stats.get("start");
            long deltaTime = currentTime - startTime;

            // The last sample is only looked at when this touch already has samples
            if (isNew || ((deltaTime - (Long) samples.get(samples.size() - 1).get("t")) >= 100L))
            {
                // Calculate position
                View decorView = overlayStats.activity.getWindow().getDecorView();
                // Positions are made relative to the decor view and clamped into 0..1, so a finger
                // dragged past an edge records 0 or 1.
                float relX = (target.x / decorView.getWidth());
                float relY = (target.y / decorView.getHeight());

                if (relX < 0f)
                {
                    relX = 0f;
                }
                else if (relX > 1f)
                {
                    relX = 1f;
                }

                if (relY < 0f)
                {
                    relY = 0f;
                }
                else if (relY > 1f)
                {
                    relY = 1f;
                }

                // In portrait the recorded frame holds the picture as a centered strip, so x is
                // squeezed around 0.5 by the width share that captureFrame computed. Example: with
                // a share of 0.2, x 1.0 becomes 0.6 and x 0.0 becomes 0.4.
                if (decorView.getWidth() < decorView.getHeight())
                {
                    relX = ((relX - 0.5f) * overlayStats.aspectRatio) + 0.5f;
                }

                HashMap<String, Object> sample = new HashMap<>();
                sample.put("t", deltaTime);
                sample.put("x", relX);
                sample.put("y", relY);
                samples.add(sample);
            }
        }
    }

    public void updateSubtitles()
    {
        // Called after each written video sample, but it only acts once per FPS reading, which
        // startFpsMonitor flags about once a second. The first reading after a muxer start resets
        // the text to the WEBVTT header and starts the cue clock, and it adds no cue. Each later
        // reading adds a cue from the previous reading to now, with the current, lowest and
        // highest FPS.
        if (!recording || !fpsSnapshotPending)
        {
            return;
        }

        fpsSnapshotPending = false;
        String text;
        if (!cueHeaderWritten)
        {
            vttContent = "";
            cueStartNanos = recordStartNanos;
            text = "WEBVTT";
            cueHeaderWritten = true;
        }
        else
        {
            // Cue times are relative to the chunk start and formatted as hh:mm:ss.mmm, with hours
            // wrapped at 24. A fixed locale keeps the digits the same on every device. Example:
            // 62,345 ms gives 00:01:02.345.
            long startMs = (cueStartNanos - recordStartNanos) / 1000000L;
            long startHr = (startMs / (1000L * 60 * 60)) % 24;
            long startMin = (startMs / (1000L * 60)) % 60;
            long startSec = (startMs / 1000L) % 60;
            startMs = (startMs % 1000);
            String startLabel = String.format(Locale.UK, "%02d:%02d:%02d.%03d", startHr, startMin, startSec, startMs);

            // The sum reduces to now minus recordStartNanos, so each cue ends at the current chunk
            // time. The next cue starts from there.
            long endMs = ((System.nanoTime() - cueStartNanos + (cueStartNanos - recordStartNanos)) / 1000000L);
            long endHr = (endMs / (1000L * 60 * 60)) % 24;
            long endMin = (endMs / (1000L * 60)) % 60;
            long endSec = (endMs / 1000L) % 60;
            endMs = (endMs % 1000);
            String endLabel = String.format(Locale.UK, "%02d:%02d:%02d.%03d", endHr, endMin, endSec, endMs);

            text = "\n\n" + startLabel + " --> " + endLabel + " align:left size:30%\n" +
                    "FPS: " + formatFps(currentFps) + "\nLow: " + formatFps(lowestFps) + "\nHigh: " + formatFps(highestFps);
            cueStartNanos = System.nanoTime();
        }
        vttContent += text;
    }

    public void captureFrame()
    {
        // One pass of the capture loop. It paces frames to the session frame rate, copies the
        // SurfaceView into a new bitmap with PixelCopy and, in the copy callback, draws the frame
        // and schedules the next pass. The first call comes from startRecording's thread; later
        // passes run on captureHandler.
        if (!recording)
        {
            return;
        }

        // Update overlay timestamps
        if (muxerStarted)
        {
            // Overlay time is millis since the muxer started, and recordTouch reads it as the
            // touch timestamp.
            OverlayStats.elapsedMillis = (System.nanoTime() - recordStartNanos) / 1000000f;
        }

        // Limit FPS
        boolean skipFrame = false;
        float elapsedSeconds = (System.nanoTime() - lastCaptureNanos) / 1000000000f;
        // When it is too soon for the next frame, the pass re-posts itself at once, so the capture
        // thread polls until one frame interval has passed. Example: at a frameRate of 30 the
        // interval is about 33.3 ms.
        if (elapsedSeconds < 1f / ZenraVex.session.frameRate)
        {
            skipFrame = true;
        }

        if (skipFrame)
        {
            captureHandler.post(this::captureFrame);
            return;
        }

        lastCaptureNanos = System.nanoTime();

        // lastCaptureNanos is taken before this check, so frames that are paused or hidden are
        // also paced.
        if (paused || !surfaceReady || surfaceView == null || !surfaceView.getHolder().getSurface().isValid())
        {
            // Paused or surface unavailable -> reuse the last frame if available.
            if (frameBitmap != null)
            {
                drawOverlayFrame();
            }

            scheduleCapture();
            return;
        }

        // A new bitmap is made on each pass. The old one is recycled first so that its pixel
        // memory is released straight away.
        if (frameBitmap != null)
        {
            frameBitmap.recycle();
        }

        int displayWidth = surfaceView.getWidth();
        int displayHeight = surfaceView.getHeight();

        // Our surface view and Encoder do not know orientation. We just need to make it so that portrait is portrait and landscape is landscape
        if (displayWidth < displayHeight)
        {
            // In portrait the bitmap keeps the screen's shape at the encoded height, and the share
            // of the landscape frame's width it will fill goes to overlayStats for recordTouch.
            // Example: a 2400x1080 source and a 1600x720 encode give a 324x720 bitmap and a share
            // of (int)(1080*0.45)/2400 = 486/2400, about 0.2.
            float aspectRatio = sourceHeight / (float) sourceWidth;

            int bitmapWidth = (int) (encodedHeight * aspectRatio);
            overlayStats.aspectRatio = (int) (sourceHeight * aspectRatio) / (float) sourceWidth;
            frameBitmap = Bitmap.createBitmap(bitmapWidth, encodedHeight, Bitmap.Config.ARGB_8888);
        }
        else
        {
            // In landscape the bitmap fills the encoded frame, and PixelCopy scales the view to
            // fit it.
            overlayStats.aspectRatio = encodedWidth / (float) encodedHeight;
            frameBitmap = Bitmap.createBitmap(encodedWidth, encodedHeight, Bitmap.Config.ARGB_8888);
        }

        try
        {
            // Copies the surface view contents into our bitmap
            PixelCopy.request(surfaceView, frameBitmap, (result) ->
            {
                // The callback runs on captureHandler. A failed copy skips drawing but still
                // schedules the next pass, so the loop keeps going.
                if (result == PixelCopy.SUCCESS)
                {
                    drawOverlayFrame();
                }

                scheduleCapture();
            }, captureHandler);
        }
        catch (Exception exception)
        {
            // If the request itself throws, the new bitmap, which the copy never filled, is drawn
            // and the loop goes on.
            if (frameBitmap != null)
            {
                drawOverlayFrame();
            }

            scheduleCapture();
        }
    }

    public void scheduleCapture()
    {
        // Decides whether the loop continues. Before the muxer starts it always does; after that
        // it ends the chunk once chunkSeconds have passed since recordStartNanos. When recording
        // is already false the check still runs, and then either stopRecording returns at once or
        // the posted captureFrame does, so the loop ends. Example: with chunkSeconds 60, the first
        // pass at 60.0 s or later stops the chunk.
        boolean active = true;

        // While recording and waiting for the muxer to start, keep capturing without checking the chunk length
        boolean checkChunkLength = !recording || muxerStarted;

        if (!checkChunkLength)
        {
            captureHandler.post(this::captureFrame);
        }
        else
        {
            long elapsedSeconds = (System.nanoTime() - recordStartNanos) / 1000000000L;
            if (elapsedSeconds >= chunkSeconds)
            {
                // stopRecording clears recording first, and no further pass is posted.
                stopRecording(CHUNK_COMPLETE);
                active = false;
            }

            if (active)
            {
                captureHandler.post(this::captureFrame);
            }
        }
    }

    public void drawOverlayFrame()
    {
        // Paints one encoder frame: black, then the bitmap (centered if it is portrait), then a
        // notice when paused or unfocused. It then ages the touch points, posts the canvas to the
        // encoder's input surface and queues a drain. Callers must make sure frameBitmap is not
        // null.
        if (inputSurface == null)
        {
            Log.e(TAG, "Encoder input surface is null");
            return;
        }

        // Get Surface
        Canvas canvas = null;

        try
        {
            canvas = inputSurface.lockCanvas(null);
            canvas.drawARGB(0xFF, 0, 0, 0); // To prevent artifacting and make sure all pixels are covered

            if (frameBitmap.getWidth() < frameBitmap.getHeight())
            {
                // Example: a 324-wide bitmap on a 1600-wide canvas is drawn from x 638.
                float leftMargin = (canvas.getWidth() / 2.0f) - (frameBitmap.getWidth() / 2.0f);
                canvas.drawBitmap(frameBitmap, leftMargin, 0f, null);
            }
            else
            {
                canvas.drawBitmap(frameBitmap, 0f, 0f, null);
            }

            boolean blocked = false;
            String blockMessage = null;
            // Paused takes precedence over lost focus or a missing surface. Either way the notice
            // covers the whole picture.
            if (paused)
            {
                blockMessage = "Paused";
                blocked = true;
            }
            else if (!hasWindowFocus || !surfaceReady)
            {
                blockMessage = "Lost Focus";
                blocked = true;
            }

            // Cover the frame with a notice while paused or without focus
            if (blocked)
            {
                // The fill is mostly opaque. The text size is 45 dp converted to pixels and
                // truncated to whole pixels; overlayText, if set, is drawn at a third of that
                // size, two thirds of the way down.
                Paint paint = new Paint();
                paint.setColor(Color.argb(220, 13, 178, 236));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPaint(paint);

                paint.setColor(Color.WHITE);
                float textSize = 45;
                textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, activity.getResources().getDisplayMetrics());

                paint.setTextSize(textSize);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAntiAlias(true);

                Typeface bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                paint.setTypeface(bold);

                canvas.drawText(blockMessage, canvas.getWidth() / 2, canvas.getHeight() / 2, paint);

                if (!overlayText.isEmpty())
                {
                    textSize = textSize / 3f;

                    paint.setTextSize(textSize);
                    canvas.drawText(overlayText, canvas.getWidth() / 2, (canvas.getHeight() / 3) * 2, paint);
                }
            }

            // Touches are added on the UI thread while this runs on the capture thread.
            synchronized (touchPoints)
            {
                if (!touchPoints.isEmpty())
                {
                    // Fade-out logic
                    ArrayList<TouchPoint> expired = new ArrayList<>();
                    // Only lifted points count down, one per drawn frame; active points keep their
                    // count. Any point at zero or below is removed. Example: with lifetimeFrames
                    // 16, a lifted point lasts 16 more drawn frames.
                    for (int i = 0; i < touchPoints.size(); i++)
                    {
                        TouchPoint point = touchPoints.get(i);

                        if (point != null)
                        {
                            if (!point.active)
                            {
                                point.remainingFrames--;
                            }

                            if (point.remainingFrames <= 0)
                            {
                                expired.add(point);
                            }
                        }
                    }
                    touchPoints.removeAll(expired);
                }
            }

            inputSurface.unlockCanvasAndPost(canvas); // Renders the canvas and unbinds it
        }
        catch (Exception exception)
        {
            // A failed draw still tries to post a locked canvas, so the surface can be locked
            // again on the next frame. No drain is queued for this frame.
            ErrorLogger.log(exception, new StringBuilder("Failed to draw frame. ").append(exception.getClass().getName()).append(". "), TAG);

            if (canvas != null)
            {
                try
                {
                    inputSurface.unlockCanvasAndPost(canvas); // Renders the canvas and unbinds it
                }
                catch (Exception e2)
                {
                    ErrorLogger.log(e2, new StringBuilder("Failed to unlock canvas. ").append(exception.getClass().getName()).append(". "), TAG);
                }
            }

            IVUtils.log("Don't draw bitmap");
            return;
        }

        // Reached only after a frame was posted. The drain runs on the executor so that the
        // capture thread is not held by the encoder's dequeue timeout.
        if (encoder == null)
        {
            Log.e(TAG, "Video Encoder is null, skipping frame encoding.");
            return;
        }

        // Get the encoder output
        try
        {
            if (executor == null)
            {
                // The single thread is created lazily and reused, so each drawn frame schedules a
                // drain without creating threads, and drains run one at a time.
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(this::drainEncoder);
        }
        catch (Exception exception)
        {
            ErrorLogger.log(exception, new StringBuilder("Failed executing sample writing. ").append(exception.getClass().getName()).append(". "), TAG);
        }
    }

    public void drainEncoder()
    {
        // Moves every ready encoded buffer into the muxer, waiting up to 10 ms for each one, and
        // stops at the first status that is not a buffer index. Drains still queued after a stop
        // return here.
        if (!recording)
        {
            return;
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int encoderStatus;
        try
        {
            // Any negative status, such as a timeout or a format-change notice, skips the loop.
            // The track format is read later with getOutputFormat, when the first real buffer
            // arrives.
            encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000L);
        }
        catch (Exception exception)
        {
            // Dequeue failures are ignored
            return;
        }

        while (encoderStatus >= 0)
        {
            ByteBuffer encodedData;

            try
            {
                encodedData = encoder.getOutputBuffer(encoderStatus);
            }
            catch (IllegalStateException exception)
            {
                Log.e(TAG, "Cannot get Ouput Buffer as the encoder is in an illegal state! Msg = " + exception.getMessage());
                return;
            }

            if (encodedData == null)
            {
                Log.e(TAG, "Video -> Encoded data buffer is null");
                return;
            }

            int dataType = bufferInfo.flags;

            // Codec config buffers are only logged, not written; the track format comes from
            // getOutputFormat instead.
            if (dataType != MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
            {
                // On the first real buffer of a chunk the tracks are added and the muxer is
                // started. MediaMuxer needs every track added before start, so the silent audio
                // track is added here even though its samples are only written in stopRecording.
                if (videoTrackIndex == -1)
                {
                    // Add our video track. Needs to be called only once
                    try
                    {
                        videoTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                    }
                    catch (IllegalStateException exception)
                    {
                        Log.e(TAG, "Cannot add Video track to muxer as it is in the wrong state! Msg = " + exception.getMessage());
                        return;
                    }

                    IVUtils.log("Added new Video Track");

                    if ((silentAudio != null) && (silentAudio.format != null))
                    {
                        try
                        {
                            audioTrackIndex = muxer.addTrack(silentAudio.format);
                        }
                        catch (IllegalStateException exception)
                        {
                            Log.e(TAG, "Cannot add Audio track to muxer as it is in the wrong state! Msg = " + exception.getMessage());
                            return;
                        }

                        IVUtils.log("Added new Audio Track");
                    }


                    // Clearing this makes the next FPS reading restart the subtitle text with the
                    // header for the new chunk.
                    cueHeaderWritten = false;

                    // start the muxer
                    try
                    {
                        muxer.start();
                    }
                    catch (IllegalStateException exception)
                    {
                        Log.e(TAG, "Cannot start muxer as it is in the wrong state! Msg = " + exception.getMessage());
                        return;
                    }

                    // The chunk clock starts here, not in startRecording, so chunk length, overlay
                    // time and cue times all count from the first muxed frame.
                    recordStartNanos = System.nanoTime();
                    muxerStarted = true;

                    overlayStats.reset();

                    // Only the chunk numbered 1 (or less) is marked as the first one.
                    if (firstChunkFlag <= 1)
                    {
                        overlayStats.setFirstChunk(true);
                    }
                    else
                    {
                        overlayStats.setFirstChunk(false);
                    }
                }

                // the muxer is ready, let's write the encoded data to the output file
                try
                {
                    // The encoder's timestamp is replaced by the current monotonic time in
                    // microseconds. stopRecording bases the audio timestamps on recordStartNanos
                    // from the same clock, so both tracks line up. A failed write is logged, and
                    // the buffer is still released below.
                    bufferInfo.presentationTimeUs = (System.nanoTime() / 1000L);

                    muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
                    frameCount++;

                    updateSubtitles();
                }
                catch (Exception exception)
                {
                    ErrorLogger.log(exception, new StringBuilder("An error occurred when writing sample data. ").append(exception.getClass().getName()).append(". "), TAG);
                }
            }
            else
            {
                IVUtils.log("WriteVideoSample:: CodecConfigChanged. Encoder Output Format = " + encoder.getOutputFormat());
            }

            // release the buffer
            try
            {
                // The buffer is released before the next dequeue. An exception here, for example
                // from a codec that was stopped meanwhile, ends the loop.
                encoder.releaseOutputBuffer(encoderStatus, false);
                encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000L);
            }
            catch (Exception exception2)
            {
                break;
            }
        }
    }

    public void prepareRecording(String deviceId, String sessionId, int chunkSeconds)
    {
        // Sets up one chunk: file paths, the one-time surface, window and looper hooks, the
        // encoder choice, the encoded size and format, then the encoder, input surface and muxer.
        // Any failure reports and returns with prepared left false, so startRecording refuses. On
        // a thread without a Looper the looper handler is not created and the FPS monitor does not
        // start.
        IVUtils.log("Preparing to record...");
        // A new UUID for each chunk; it is passed to the upload work as videoUUID.
        this.videoUUID = UUID.randomUUID();

        this.prepared = false;
        this.chunkSeconds = chunkSeconds;

        // 1. Recording requires API Level 24 or higher.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            Log.e(TAG, "Recording unavailable on this OS Version. Requires Android 7.0 or higher!");
            String errorMessage = "Android API Level too low. Requires API 24. Device API = " + Build.VERSION.SDK_INT;
            ErrorReporter.report(developerKey, projectKey, deviceId, sessionId, errorMessage);
            return;
        }

        this.deviceId = deviceId;
        this.sessionId = sessionId;
        // Fade length for lifted touches, in drawn frames: for 30 fps, 30/2 + 1 = 16.
        TouchPoint.lifetimeFrames = (ZenraVex.session.frameRate / 2) + 1; // 0.5 seconds

        // 2. Create the output file
        String videoFileName;
        // Chunk files go into a subdirectory of the app's cache directory. mkdir creates only that
        // last level, and an existing directory is used as it is.
        String outputDirectory = activity.getCacheDir() + File.separator + "ZenraVex";
        File directory = new File(outputDirectory);
        boolean dirExists;

        if (!directory.exists())
        {
            dirExists = directory.mkdir();
        }
        else
        {
            dirExists = true;
        }

        if (!dirExists)
        {
            Log.e(TAG, "Failed to create recording directory");
            ErrorReporter.report(developerKey, projectKey, this.deviceId, this.sessionId, "Could not create recording directory!");

            return;
        }

        videoId = String.valueOf((new Date()).getTime());

        // Example: sessionId "s1" and videoId "123456" give s1_123456.mp4, s1_123456.vtt and
        // s1_123456.txt.
        videoFileName = this.sessionId + "_" + videoId;

        videoPath = outputDirectory + File.separator + videoFileName + ".mp4";
        vttPath = outputDirectory + File.separator + videoFileName + ".vtt";
        metaDataPath = outputDirectory + File.separator + videoFileName + ".txt";

        // The surface callback is added only once per instance, and surfaceReady is set to true at
        // the moment it is added.
        if (!callbacksRegistered)
        {
            callbacksRegistered = true;
            this.surfaceReady = true;
            surfaceView.getHolder().addCallback(new RecorderSurfaceCallback(this));
        }

        // touches capture
        Window window = activity.getWindow();
        Window.Callback callback = window.getCallback();

        // Wrapping is skipped when the window callback is already the wrapper, so later chunks do
        // not nest wrappers. The wrapper is given recordTouch for the touch events.
        boolean wrapped = callback instanceof FocusWindowCallback;
        if (!wrapped)
        {
            FocusWindowCallback focusCallback = new FocusWindowCallback(callback, this::recordTouch);
            window.setCallback(focusCallback);
        }

        // Built once, on the current thread's Looper. It is used for the FPS monitor and for
        // starting later chunks.
        if (looperHandler == null)
        {
            try
            {
                Looper looper = Looper.myLooper();
                looperHandler = new Handler(Objects.requireNonNull(looper));
                startFpsMonitor();
            }
            catch (Exception exception)
            {
                ErrorLogger.log(exception, new StringBuilder("Cannot set up looper. ").append(exception.getClass().getName()).append(". "), TAG);
            }
        }

        // 3. Get the device screen dimensions
        sourceWidth = surfaceView.getWidth();
        sourceHeight = surfaceView.getHeight();

        // Make sure the longer side is the width.
        if (sourceWidth < sourceHeight)
        {
            int temp = sourceWidth;
            sourceWidth = sourceHeight;
            sourceHeight = temp;
        }
        // Align the dims to the multiple of 16
        int alignedWidth = ((sourceWidth + 16 - 1) / 16) * 16;
        // Rounds up to the next multiple of 16: 1080 becomes 1088, and 2400 stays 2400.
        int alignedHeight = ((sourceHeight + 16 - 1) / 16) * 16;

        // 4. Detect if MIMETYPE_VIDEO_AVC (H.264) is available
        boolean encoderAvailable = false;

        MediaCodecInfo[] allCodecs = (new MediaCodecList(MediaCodecList.ALL_CODECS)).getCodecInfos();
        // Reset before the search because configureEncoder only ever sets these to true, and a
        // previous chunk's encoder may have set them.
        complexitySupported = false;
        qualityModeSupported = false;
        boolean googleEncoderFound = false;
        boolean c2EncoderFound = false;
        MediaCodecInfo c2EncoderInfo = null;
        boolean hardwareFound = false;

        // Prefer the OMX.google encoder, then the c2.android encoder
        for (MediaCodecInfo codecInfo : allCodecs)
        {
            if (!codecInfo.isEncoder())
            {
                continue;
            }

            for (String type : codecInfo.getSupportedTypes())
            {
                // Once the OMX encoder is found, later codecs are no longer checked, so it wins
                // over the c2 one in any listing order.
                if (!googleEncoderFound && type.equalsIgnoreCase(MIME_TYPE))
                {
                    String name = codecInfo.getName();

                    if (name.equalsIgnoreCase("c2.android.avc.encoder"))
                    {
                        c2EncoderFound = true;
                        c2EncoderInfo = codecInfo;
                    }
                    else if (name.equalsIgnoreCase("OMX.google.h264.encoder"))
                    {
                        encoderInfo = codecInfo;
                        googleEncoderFound = true;
                    }
                }
            }
        }

        // configureEncoder runs only for the chosen codec, so the bitrate mode and both flags come
        // from that codec.
        if (googleEncoderFound)
        {
            configureEncoder(encoderInfo, MIME_TYPE);
            encoderAvailable = true;
        }
        else if (c2EncoderFound)
        {
            configureEncoder(c2EncoderInfo, MIME_TYPE);
            encoderInfo = c2EncoderInfo;
            encoderAvailable = true;
        }
        else
        {
            // Otherwise take the first AVC encoder that is not a MediaTek, Qualcomm or Exynos one
            for (MediaCodecInfo codecInfo : allCodecs)
            {
                if (!codecInfo.isEncoder())
                {
                    continue;
                }

                for (String type : codecInfo.getSupportedTypes())
                {
                    if (type.equalsIgnoreCase(MIME_TYPE))
                    {
                        String lowerCaseName = codecInfo.getName().toLowerCase();

                        boolean skipEncoder = (lowerCaseName.contains(".mtk.") || lowerCaseName.contains(".qti.") || lowerCaseName.contains("exynos"));

                        // The first codec whose name passes the check is taken, and both loops
                        // end.
                        if (!skipEncoder)
                        {
                            encoderInfo = codecInfo;

                            configureEncoder(encoderInfo, type);
                            encoderAvailable = true;

                            hardwareFound = true;
                            break;
                        }
                    }
                }

                if (hardwareFound)
                {
                    break;
                }
            }

            // then take any AVC encoder
            if (!hardwareFound)
            {
                // Reached only when every AVC encoder was skipped above; it takes the first AVC
                // encoder in the list.
                for (MediaCodecInfo codecInfo : allCodecs)
                {
                    if (!codecInfo.isEncoder())
                    {
                        continue;
                    }

                    for (String type : codecInfo.getSupportedTypes())
                    {
                        if (type.equalsIgnoreCase(MIME_TYPE))
                        {
                            if (!hardwareFound)
                            {
                                encoderInfo = codecInfo;

                                configureEncoder(encoderInfo, type);
                                encoderAvailable = true;

                                hardwareFound = true;
                                break;
                            }
                        }
                    }

                    if (hardwareFound)
                    {
                        break;
                    }
                }
            }
        }

        // With no AVC encoder at all, prepared stays false.
        if (!encoderAvailable)
        {
            Log.e(TAG, "AVC encoder is unavailable. Cannot record video!");
            ErrorReporter.report(developerKey, projectKey, this.deviceId, this.sessionId, "AVC encoder is unavailable. Cannot record video!");

            return;
        }

        IVUtils.log("MIMETYPE AVC available!");

        // 5. Pick the encoded resolution from the bitrate and frame rate
        int[] dimens;

        int bitRate = ZenraVex.session.bitrate;
        int targetFps = ZenraVex.session.frameRate;
        // The cap on the shorter side, which is the height here because the width is the longer
        // side, drops with lower bitrate and with higher frame rate. Example: 1,000,000 bps at 30
        // fps caps at 720, so 2400x1088 becomes 1588x720.
        if (bitRate <= 256000L)
        {
            dimens = scaleSize(alignedWidth, alignedHeight, 480);
        }
        else if (bitRate <= 512000L)
        {
            if (targetFps <= 15)
            {
                dimens = scaleSize(alignedWidth, alignedHeight, 720);
            }
            else
            {
                dimens = scaleSize(alignedWidth, alignedHeight, 480);
            }
        }
        else if (bitRate <= 1000000L)
        {
            if (targetFps <= 15)
            {
                dimens = scaleSize(alignedWidth, alignedHeight, 1080);
            }
            else if (targetFps <= 30)
            {
                dimens = scaleSize(alignedWidth, alignedHeight, 720);
            }
            else
            {
                dimens = scaleSize(alignedWidth, alignedHeight, 480);
            }
        }
        else if (bitRate <= 2000000L)
        {
            if (targetFps <= 30)
            {
                dimens = scaleSize(alignedWidth, alignedHeight, 1080);
            }
            else
            {
                dimens = scaleSize(alignedWidth, alignedHeight, 720);
            }
        }
        else
        {
            dimens = scaleSize(alignedWidth, alignedHeight, 1440);
        }

        int targetWidth = dimens[0];
        int targetHeight = dimens[1];

        if (encoderInfo != null)
        {
            MediaCodecInfo.CodecCapabilities capabilities = encoderInfo.getCapabilitiesForType(MIME_TYPE);

            MediaCodecInfo.VideoCapabilities videoCaps = capabilities.getVideoCapabilities();

            IVUtils.log("VideoSupportedSizes = " + videoCaps.getSupportedWidths() + "x" + videoCaps.getSupportedHeights());

            // Check if the chosen resolution is supported
            if (!videoCaps.isSizeSupported(targetWidth, targetHeight))
            {
                // Use a common 4:3, 3:2 or 16:9 resolution that's supported
                IVUtils.log("Resolution " + targetWidth + "x" + targetHeight + " not supported!");
                IVUtils.log("SupportedHeightFor(" + targetWidth + ") = " + videoCaps.getSupportedHeightsFor(targetWidth));
                IVUtils.log("SupportedWidthFor(" + targetHeight + ") = " + videoCaps.getSupportedWidthsFor(targetHeight));

                // Fallback options
                int[][] fallbackSizes = {
                        { 320, 240  }, // 4:3
                        { 480, 320  }, // 3:2
                        { 640, 480  }, // 4:3
                        { 854, 480  }, // 16:9
                        { 960, 540  }, // 16:9
                        { 1280, 720 }, // 16:9
                        { 1920, 1080 } // 16:9
                };

                // The list runs from small to large, so the smallest supported size whose width is
                // at least 80% of the wanted width is taken. Example: if 1588x720 is unsupported,
                // the width must be at least 1270.4, so 1280x720 is picked if supported, otherwise
                // 1920x1080.
                int originalWidth = targetWidth;

                for (int[] size : fallbackSizes)
                {
                    if (videoCaps.isSizeSupported(size[0], size[1]))
                    {
                        // First supported size with at least 80% of the original width
                        if (size[0] >= originalWidth * 0.8)
                        {
                            targetWidth = size[0];
                            targetHeight = size[1];
                            break;
                        }
                    }
                }

                // If still no suitable size found, fallback to 480p
                if (!videoCaps.isSizeSupported(targetWidth, targetHeight))
                {
                    // 640x480 is used without a further support check.
                    targetWidth = 640;
                    targetHeight = 480;
                }
            }

            double targetFrameRate = targetFps;

            // Query supported frame rates for the chosen resolution
            try
            {
                // This query throws for a size the codec rejects, so the catch only logs and
                // preparation goes on.
                Range<Double> frameRateRange = videoCaps.getSupportedFrameRatesFor(targetWidth, targetHeight);

                targetFrameRate = frameRateRange.clamp((double) targetFps);

                if (targetFrameRate != targetFps)
                {
                    IVUtils.log("FPS adjusted from " + targetFps + " to " + targetFrameRate + " for resolution " + targetWidth + "x" + targetHeight);
                }
            }
            catch (Exception exception)
            {
                IVUtils.log("Could not verify FPS support: " + exception.getMessage());
            }
        }

        // These sizes also shape the bitmaps in captureFrame and the overlay width share used by
        // recordTouch.
        encodedWidth = targetWidth;
        encodedHeight = targetHeight;

        IVUtils.log("IVRecorder:: PrepareRecording: OrigRes = (" + sourceWidth + ", " + sourceHeight + "). ClampedRes = (" + encodedWidth + ", " + encodedHeight + ")");

        // Set encoder format settings.
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MIME_TYPE, encodedWidth, encodedHeight);
        // COLOR_FormatSurface matches feeding frames through createInputSurface and lockCanvas
        // rather than through input buffers. The bitrate and frame rate come from the session and
        // the mode from configureEncoder; the profile is fixed to Baseline at level 3.1.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, ZenraVex.session.bitrate);
        videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, ZenraVex.session.frameRate);
        videoFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        videoFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);

        // A fractional key-frame interval is set from API 25 on; earlier versions get one second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            // 0.5f = a key frame every half second
            videoFormat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 0.5f);
        }
        else
        {
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        }

        // Set to 0, and only when the chosen encoder reported support.
        if (complexitySupported)
        {
            videoFormat.setInteger(MediaFormat.KEY_COMPLEXITY, 0);
        }

        if (qualityModeSupported && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P))
        {
            videoFormat.setInteger(MediaFormat.KEY_QUALITY, 0);
        }

        // 6. Instantiate the chosen encoder, whose capabilities the settings above were taken from.
        try
        {
            encoder = MediaCodec.createByCodecName(encoderInfo.getName());
        }
        catch (Exception exception1)
        {
            String exceptionMessage = "Video prep failed on [create encoder]. " + exception1.getClass().getName() + ". ";
            // The stack trace is appended only when Analytics.mode is not 3.
            if (Analytics.mode != 3)
            {
                exceptionMessage = (new StringBuilder(exceptionMessage)).append(IVUtils.stackTrace(exception1)).toString();
            }

            Log.e(TAG, exceptionMessage);
            ErrorReporter.report(developerKey, projectKey, this.deviceId, this.sessionId, exceptionMessage);

            prepared = false;
            return;
        }

        // MediaCodec requires configure before createInputSurface, and createInputSurface before
        // start, so these steps stay in this order.
        try
        {
            encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        catch (Exception e2)
        {
            String exceptionMessage = "Video prep failed on [configure encoder]. " + e2.getClass().getName() + ". ";
            if (Analytics.mode != 3)
            {
                exceptionMessage = (new StringBuilder(exceptionMessage)).append(IVUtils.stackTrace(e2)).toString();
            }

            Log.e(TAG, exceptionMessage);
            ErrorReporter.report(developerKey, projectKey, this.deviceId, this.sessionId, exceptionMessage);

            // Once the codec exists, each failing step releases it before returning.
            encoder.release();
            prepared = false;
            return;
        }

        try
        {
            inputSurface = encoder.createInputSurface();
        }
        catch (Exception e1)
        {
            String exceptionMessage = "Video prep failed on [create surface]. " + e1.getClass().getName() + ". ";
            if (Analytics.mode != 3)
            {
                exceptionMessage = (new StringBuilder(exceptionMessage)).append(IVUtils.stackTrace(e1)).toString();
            }

            Log.e(TAG, exceptionMessage);
            ErrorReporter.report(developerKey, projectKey, this.deviceId, this.sessionId, exceptionMessage);

            encoder.release();
            prepared = false;
            return;
        }

        try
        {
            encoder.start();
        }
        catch (Exception exception1)
        {
            String exceptionMessage = "Video prep failed on [start encoder]. " + exception1.getClass().getName() + ". ";
            if (Analytics.mode != 3)
            {
                exceptionMessage = (new StringBuilder(exceptionMessage)).append(IVUtils.stackTrace(exception1)).toString();
            }

            Log.e(TAG, exceptionMessage);
            ErrorReporter.report(developerKey, projectKey, this.deviceId, this.sessionId, exceptionMessage);

            encoder.release();
            prepared = false;
            return;
        }

        // 7. MEDIA MUXER - initialise muxer as soon as we start the encoder.
        try
        {
            // The muxer writes straight to videoPath. Its tracks are added and it is started
            // later, in drainEncoder.
            muxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        catch (Exception exception1)
        {
            String exceptionMessage = "Video prep failed on [initialise muxer]. " + exception1.getClass().getName() + ". ";
            if (Analytics.mode != 3)
            {
                exceptionMessage = (new StringBuilder(exceptionMessage)).append(IVUtils.stackTrace(exception1)).toString();
            }

            Log.e(TAG, exceptionMessage);
            ErrorReporter.report(developerKey, projectKey, this.deviceId, this.sessionId, exceptionMessage);

            prepared = false;
            return;
        }

        prepared = true;
    }

    public void startFpsMonitor()
    {
        // Posts a runnable that re-posts itself each time it runs, so it runs once per pass of the
        // looper's queue, and the rate of those runs is the FPS. Time between runs is summed. Once
        // at least a second has built up, the count divided by the time gives currentFps, updates
        // the low and high values and flags a snapshot. Example: 58 runs over 1.02 s give 56.9.
        if (looperHandler != null)
        {
            looperHandler.post(() ->
            {
                // Without focus or surface, or while paused, the baseline is dropped so the gap is
                // not counted. The first pass after that only sets a new baseline.
                if (!hasWindowFocus || paused || !surfaceReady || surfaceView == null)
                {
                    lastFpsNanos = null;
                }
                else
                {
                    if (lastFpsNanos == null)
                    {
                        lastFpsNanos = new AtomicLong(System.nanoTime());
                        fpsAccumulator = 0f;
                        fpsFrameCount = 0;
                    }
                    else
                    {
                        fpsAccumulator += (System.nanoTime() - lastFpsNanos.get()) / 1000000000f;
                        fpsFrameCount++;
                        lastFpsNanos.set(System.nanoTime());

                        if (fpsAccumulator >= 1f)
                        {
                            currentFps = fpsFrameCount / fpsAccumulator;
                            if (lowestFps > currentFps)
                            {
                                lowestFps = currentFps;
                            }
                            if (highestFps < currentFps)
                            {
                                highestFps = currentFps;
                            }

                            fpsAccumulator = 0f;
                            fpsFrameCount = 0;
                            fpsSnapshotPending = true;
                        }
                    }
                }

                startFpsMonitor();
            });
        }
    }


    public static String formatFps(float value)
    {
        // Returns the value with one decimal inside a WebVTT class span: lime above 45, yellow
        // above 29 up to 45, and red otherwise. Values over 120 show as 120. Example: 30.0 is
        // yellow and 29.0 is red; the starting lowest of 100000 shows as lime 120.0 and the
        // starting highest of -1 as red -1.0.
        if (value > 120f) value = 120f;

        if (value > 45f) { return String.format(Locale.UK, "<c.lime>%1.1f</c>", value); }
        else if (value > 29f) { return String.format(Locale.UK, "<c.yellow>%1.1f</c>", value); }
        else { return String.format(Locale.UK, "<c.red>%1.1f</c>", value); }
    }

    public static int[] scaleSize(int origWidth, int origHeight, int maxSize)
    {
        // Caps the shorter side at maxSize, keeps the aspect ratio and never upscales; equal sides
        // take the first branch. Scaled results are rounded and made even by dropping one when
        // odd, while sizes returned unchanged are not made even. Example: 2400x1088 with 480 gives
        // 1058.8, rounded to 1059 and dropped to 1058, so 1058x480.
        double scale;

        if (origWidth <= origHeight)
        {
            // Portrait: cap the width to maxSize
            if (origWidth <= maxSize)
            {
                return new int[]{ origWidth, origHeight };  // no upscaling
            }

            scale = maxSize / (double) origWidth;
        }
        else
        {
            // Landscape: cap the height to maxSize
            if (origHeight <= maxSize)
            {
                return new int[]{ origWidth, origHeight };
            }

            scale = maxSize / (double) origHeight;
        }

        // Preserve aspect ratio, then round & make even
        int newWidth = (int) Math.round(origWidth * scale);
        int newHeight = (int) Math.round(origHeight * scale);

        if (newWidth % 2 != 0)
        {
            newWidth--;
        }
        if (newHeight % 2 != 0)
        {
            newHeight--;
        }

        return new int[]{ newWidth, newHeight };
    }

    public void configureEncoder(MediaCodecInfo encoderInfo, String mimeType)
    {
        // Records the codec's name and what its encoder capabilities allow. Complexity is flagged
        // when its range goes above 0. The bitrate mode is the first one supported in the order
        // CBR, CBR_FD (API 31+), CQ, VBR, and quality support is flagged only under CQ on API 28+.
        // If none of these modes is reported, bitrateMode keeps its previous value.
        this.encoderName = encoderInfo.getName();
        IVUtils.log("IsEncoderAvailable:: AVC: EncoderName = " + this.encoderName);
        MediaCodecInfo.EncoderCapabilities encoderCaps = encoderInfo.getCapabilitiesForType(mimeType).getEncoderCapabilities();

        if (encoderCaps.getComplexityRange().getUpper() > 0)
        {
            this.complexitySupported = true;
        }

        if (encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR))
        {
            this.bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
        }
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD))
        {
            this.bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD;
        }
        else if (encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ))
        {
            this.bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ;

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (encoderCaps.getQualityRange().getUpper() > 0))
            {
                this.qualityModeSupported = true;
            }
        }
        else if (encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR))
        {
            this.bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
        }
    }

    public void stopRecording(int reason)
    {
        // Ends the current chunk. It clears recording so that the capture loop and drains stop,
        // adds to recordedSeconds, writes the VTT file, stops the encoder, pads the muxer with
        // silent audio and closes it. It then writes the metadata JSON, queues the upload and, for
        // a completed chunk with time left, posts the next chunk. Calls made while not recording
        // return here.
        if (!recording)
        {
            return;
        }

        String reasonString = "Unknown.";
        if (reason == CHUNK_COMPLETE)
        {
            reasonString = "Chunk complete.";
        }
        else if (reason == RECORDING_LIMIT_REACHED)
        {
            reasonString = "Max length reached.";
        }
        else if (reason == FOCUS_LOST)
        {
            reasonString = "Focus lost.";
        }
        else if (reason == SURFACE_DESTROYED)
        {
            reasonString = "Surface destroyed";
        }

        IVUtils.log("Stopping recording. Reason = " + reasonString + ". FrameCount = " + frameCount);

        recording = false;
        muxerStarted = false;

        // A completed chunk counts as its full chunkSeconds. Any other reason counts the whole
        // seconds elapsed since the muxer started. Example: a stop 7.8 s in adds 7.
        if (reason == CHUNK_COMPLETE)
        {
            recordedSeconds += chunkSeconds;
        }
        else
        {
            long elapsed = System.nanoTime() - recordStartNanos;
            recordedSeconds += (int) Math.floor(elapsed / 1000000000d);
        }

        // Write subtitles
        File subtitleFile = new File(vttPath);
        // The whole subtitle text is written at once, replacing any file at vttPath; a failure is
        // only logged.
        try (Writer subWriter = new FileWriter(subtitleFile))
        {
            subWriter.write(vttContent);
            IVUtils.log("Written VTT file");
        }
        catch (Exception exception)
        {
            ErrorLogger.log(exception, new StringBuilder("Failed to write to VTT file. ").append(exception.getClass().getName()).append(". "), TAG);
        }

        try
        {
            encoder.stop();
            encoder.release();
            IVUtils.log("Stopped and released Video Encoder successfully!");
        }
        catch (Exception e)
        {
            IVUtils.log("Failed to stop video encoder. " + e.getClass().getName() + ". " + IVUtils.stackTrace(e));
        }

        try
        {
            // Throwing jumps to the catch, so no audio is written when no audio track was added.
            if (audioTrackIndex == -1)
            {
                throw new Exception("Audio Track was never created!");
            }

            IVUtils.log("Starting to write audio data...");

            long recordingNanos = System.nanoTime() - recordStartNanos;
            long elapsedMicros = recordingNanos / 1000L;
            // Silent frames are spaced 23219 µs apart, and the count rounds the chunk time up.
            // Example: 10,000,000 µs gives 431 frames, which cover 10,007,389 µs.
            int numFrames = (int) ((elapsedMicros + 23218L) / 23219L);

            int bufferSize = silentAudio.bufferSize;

            IVUtils.log("NumFrames = " + numFrames + ", BufferSize = " + bufferSize + ", BufferOffset = 0, BufferLimit = " + silentAudio.data.limit());

            long timeOffsetUs = 0L;

            for (int frameIndex = 0; frameIndex < numFrames; frameIndex++)
            {
                // Each frame copies the same silent data into a new buffer of bufferSize. If data
                // holds more bytes than that, put throws and the catch ends the audio.
                ByteBuffer audioBuffer = ByteBuffer.allocate(silentAudio.bufferSize);

                silentAudio.data.rewind();
                audioBuffer.put(silentAudio.data);
                audioBuffer.rewind();

                MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
                audioInfo.offset = 0;
                audioInfo.size = silentAudio.bufferSize;
                audioInfo.presentationTimeUs = (recordStartNanos / 1000L) + timeOffsetUs;
                audioInfo.flags = silentAudio.flags;

                muxer.writeSampleData(audioTrackIndex, audioBuffer, audioInfo);

                timeOffsetUs += 23219L;
            }

            IVUtils.log("Finished writing audio data");
        }
        catch (Exception e)
        {
            IVUtils.log("Failed to generate audio track. " + e.getClass().getName() + ". " + IVUtils.stackTrace(e));
        }

        try
        {
            // Stop and release are tried separately, so release still runs when stop fails.
            muxer.stop();
            IVUtils.log("Stopped MediaMuxer successfully!");
        }
        catch (Exception e)
        {
            IVUtils.log("Failed to stop muxer. " + e.getClass().getName() + ". " + IVUtils.stackTrace(e));
        }

        try
        {
            muxer.release();
            IVUtils.log("Released MediaMuxer successfully!");
        }
        catch (Exception e)
        {
            IVUtils.log("Failed to release muxer. " + e.getClass().getName() + ". " + IVUtils.stackTrace(e));
        }

        // quitSafely still runs messages that are already due, and those passes return because
        // recording is false.
        if (pixelCopyThread != null)
        {
            pixelCopyThread.quitSafely();
        }

        OverlayStats.recordingActive = false;

        // Close touches that never received an end time
        HashMap<String, Object> metaData = new HashMap<>();
        // Such a touch gets an end equal to its start plus the t of its last sample, in the same
        // absolute millis as start. Example: a start of 4000 and a last t of 750 give an end of
        // 4750.
        for (int i = 0; i < overlayStats.touches.size(); i++)
        {
            HashMap<String, Object> touch = (HashMap<String, Object>) overlayStats.touches.get(i);

            if ((touch != null) && !touch.containsKey("end") && touch.containsKey("samples"))
            {
                long touchStart = (Long) touch.get("start");
                ArrayList<HashMap<String, Object>> touchSamples = (ArrayList<HashMap<String, Object>>) touch.get("samples");
                touch.put("end", (Long) touchSamples.get(touchSamples.size() - 1).get("t") + touchStart);
            }
        }

        // JSONObject turns the nested maps and lists into JSON objects and arrays. bookmarks is
        // read from the static OverlayStats field.
        metaData.put("timestamp", overlayStats.timestamp);
        metaData.put("touches", overlayStats.touches);
        metaData.put("thermalState", overlayStats.thermalState);
        metaData.put("memoryUsage", overlayStats.memoryUsage);
        metaData.put("lowPowerMode", overlayStats.lowPowerMode);
        metaData.put("battery", overlayStats.battery);
        metaData.put("orientation", overlayStats.orientation);
        metaData.put("focus", overlayStats.focus);
        metaData.put("bookmarks", OverlayStats.bookmarks);

        Future samplingTask = overlayStats.samplingTask;
        // The sampling task is cancelled with interruption once its values have been collected.
        if ((samplingTask != null) && !samplingTask.isCancelled())
        {
            overlayStats.samplingTask.cancel(true);
        }

        // Write MetaData file
        String metaContent = new JSONObject(metaData).toString();
        File metaDataFile = new File(metaDataPath);
        try (Writer metaWriter = new FileWriter(metaDataFile))
        {
            metaWriter.write(metaContent);
            IVUtils.log("Written MetaData file.");
        }
        catch (Exception e)
        {
            IVUtils.log("Could not write MetaData file!!!! " + e.getClass().getName() + ". ");
        }

        // finalUpload tells the uploader that this is the last chunk; it is true for every stop
        // that does not start a new chunk. Example: with maxSeconds 150 and 60-second chunks, the
        // chunks last 60, 60 and 30 s, and the third upload is final.
        boolean finalUpload = false;

        // Only completed chunks continue recording while there is time left
        boolean shouldRecordMore = (recordedSeconds < ZenraVex.session.maxSeconds) && (reason < 0);

        if (!shouldRecordMore)
        {
            // We have finished recording!
            finalUpload = true;
        }

        // Attempt to get the WorkManager itself
        WorkManager workManager;
        try
        {
            // getInstance throws IllegalStateException when WorkManager was never initialised, and
            // the upload then falls back to a plain thread.
            workManager = WorkManager.getInstance(activity);
        }
        catch (IllegalStateException workManagerException)
        {
            Log.e(TAG, "*************************************************************\n" +
                    "WorkManager has not been initialised!!\n" +
                    "You MUST initialise a WorkManager before using IV Metrics!\n" +
                    "\n" +
                    "Enable Verbose Logging for more information." + "\n" +
                    "*************************************************************");

            IVUtils.log("-> If you disable androidx.startup.InitializationProvider, you must initialize WorkManager manually in your Application.\n" +
                    "-> You may have disabled it in your AndroidManifest.xml.\n" +
                    "\n" +
                    "OPTIONS:\n" +
                    "    A) Remove the node in your AndroidManifest.xml that disables automatic initialisation of WorkManager.\n" +
                    "    B) Implement Configuration.Provider in your Application class and @Override public Configuration getWorkManagerConfiguration().\n" +
                    "    C) Call WorkManager.initialize() manually before IV Metrics SDK is initialised.");

            workManager = null;
        }

        // If we do not have WorkManager, fall back to an immediate upload attempt
        if (workManager == null)
        {
            IVUtils.log("WorkManager has not bene initialised. Will attempt to fall back to immediate upload...");

            String vttPath = this.vttPath, metaDataPath = this.metaDataPath, videoPath = this.videoPath;

            // The payload and paths are taken now from the current field values, before the next
            // chunk's prepareRecording can reassign them.
            UploadPayload payload = new UploadPayload(this.developerKey, this.projectKey, this.sessionId, this.deviceId, this.videoId, finalUpload, this.encoderName);

            // The thread starts the upload, then attaches the VTT, metadata and video, in that
            // order.
            Runnable uploadTask = () ->
            {
                ErrorReporter.startUpload(payload);
                ErrorReporter.attachVtt(payload, vttPath);
                ErrorReporter.attachMetaData(payload, metaDataPath);
                ErrorReporter.attachVideo(payload, videoPath);

                IVUtils.log("WorkManager has not bene initialised. Fallback method complete.");
            };

            new Thread(uploadTask).start();
        }
        else
        {
            // The work waits for any connected network and has no initial delay. The input keys
            // carry this chunk's paths and identifiers to UploadWorker, and "metaData" holds the
            // metadata file path.
            Constraints constraints = (new Constraints.Builder()).setRequiredNetworkType(NetworkType.CONNECTED).build();
            Data inputData = (new Data.Builder()).putString("filePath", this.videoPath).putString("vttPath", vttPath).putString("metaData", metaDataPath).putString("videoId", videoId).putString("videoUUID", videoUUID.toString()).putLong("Timestamp", System.currentTimeMillis()).putString("DeveloperKey", this.developerKey).putString("ProjectKey", this.projectKey).putString("SessionId", sessionId).putString("DeviceId", this.deviceId).putBoolean("FinalUpload", finalUpload).putString("Encoder", this.encoderName).build();
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UploadWorker.class).setInputData(inputData).setConstraints(constraints).setInitialDelay(0, TimeUnit.SECONDS).build();
            workManager.enqueue(workRequest);
        }

        IVUtils.log("Enqueued uploader work request");

        if (shouldRecordMore)
        {
            // The next chunk is cut to the time left. Preparing and starting it are posted to the
            // looper handler instead of running here, because this call can come from the capture
            // thread, whose looper was just told to quit.
            int timeRemaining = ZenraVex.session.maxSeconds - recordedSeconds;
            this.chunkSeconds = Math.min(timeRemaining, ZenraVex.session.chunkSeconds);
            firstChunkFlag++;
            IVUtils.log("Should record a new chunk. Time left = " + timeRemaining + ", ChunkTime = " + this.chunkSeconds);
            looperHandler.post(() ->
            {
                prepareRecording(this.deviceId, this.sessionId, this.chunkSeconds);
                startRecording();
            });
        }
        else
        {
            IVUtils.log("Not recording any more footage.");

            // When Analytics.mode is not 3, an UploadFallbackTask runs on its own new
            // single-thread executor after the last chunk.
            if (Analytics.mode != 3)
            {
                Executors.newSingleThreadExecutor().execute(new UploadFallbackTask());
            }
        }
    }

    public void startRecording()
    {
        // Starts capture for a prepared chunk. It creates the overlay stats once per instance,
        // generates silent audio, starts a new capture thread, resets per-chunk state and runs the
        // first captureFrame on the calling thread. It does nothing while already recording or
        // when prepareRecording failed.
        IVUtils.log("Attempting to start recording...");

        if (recording)
        {
            Log.e(TAG, "Tried to start recording, but a recording session is already in progress!");
            return;
        }

        if (!prepared)
        {
            Log.e(TAG, "Tried to start recording, but a session has not been successfully prepared!");
            return;
        }

        if (overlayStats == null)
        {
            this.overlayStats = new OverlayStats(activity);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            try
            {
                this.silentAudio = SilentAudioGenerator.generate();
            }
            catch (Exception e)
            {
                this.silentAudio = null;
                IVUtils.log("Cannot generate silent frame. " + e.getClass().getName() + ". " + IVUtils.stackTrace(e));
            }

            // A new capture thread for each chunk, because stopRecording quits the previous one.
            pixelCopyThread = new HandlerThread("PixelCopyThread");
            pixelCopyThread.start();

            captureHandler = new Handler(pixelCopyThread.getLooper());

            // Ensures the first frame is not skipped by the frame rate limit
            lastCaptureNanos = System.nanoTime() - 3000000000L;

            // These resets happen before recording is set and the first frame is captured, because
            // drainEncoder reads the video track index to decide when to add tracks and start the
            // muxer.
            muxerStarted = false;

            cueHeaderWritten = false;

            videoTrackIndex = -1;
            audioTrackIndex = -1;

            recording = true;
            frameCount = 0;
            captureFrame();
            IVUtils.log("Starting Recording. FrameRate = " + ZenraVex.session.frameRate);
        }
        else
        {
            String exceptionMessage = "Android API Level too low. Requires API 24. Device API = " + Build.VERSION.SDK_INT;
            ErrorReporter.report(this.developerKey, this.projectKey, this.deviceId, this.sessionId, exceptionMessage);
        }
    }

    /**
     * Tears down the encoder, muxer and capture thread and deletes the partial video, without
     * writing subtitles or metadata and without queuing an upload.
     */
    public void abortRecording()
    {
        if (!recording)
        {
            return;
        }

        IVUtils.log("Aborting recording due to the user declining consent for playtesting!");

        // Clearing the flags first makes the capture loop and any queued drains stop at their next
        // check; recordedSeconds is left unchanged.
        recording = false;
        muxerStarted = false;

        try
        {
            encoder.stop();
            encoder.release();
            IVUtils.log("Stopped and released Video Encoder successfully!");
        }
        catch (Exception e)
        {
            IVUtils.log("Failed to stop video encoder. " + e.getClass().getName() + ". " + IVUtils.stackTrace(e));
        }

        try
        {
            // If no frame reached the muxer, it was never started, so stop throws and is logged;
            // release is still tried after it.
            muxer.stop();
            IVUtils.log("Stopped MediaMuxer successfully!");
        }
        catch (Exception e)
        {
            IVUtils.log("Failed to stop muxer. " + e.getClass().getName() + ". " + IVUtils.stackTrace(e));
        }

        try
        {
            muxer.release();
            IVUtils.log("Released MediaMuxer successfully!");
        }
        catch (Exception e)
        {
            IVUtils.log("Failed to release muxer. " + e.getClass().getName() + ". " + IVUtils.stackTrace(e));
        }

        // The partial video is deleted, so that no later upload sends it.
        new File(videoPath).delete();

        // As in stopRecording, passes already due on the capture thread still run and then return
        // because recording is false.
        if (pixelCopyThread != null)
        {
            pixelCopyThread.quitSafely();
        }
    }
}
