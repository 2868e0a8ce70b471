/*
 * Robolectric tests of ScreenRecorder's capture, chunking, upload, error-report and cleanup paths,
 * with a MockWebServer as the server. setUp resets process state, registers an AVC encoder in the
 * codec list and shadow AVC and AAC encoders, and points ErrorReporter at the mock server. It then
 * puts a GameSurface in a new activity, answers the registration request, gives consent and takes
 * the recorder from the ZenraVex instance. Tests step the recorder by hand: startRecording
 * prepares and starts it, play runs main-looper tasks and feeds the encoder in a loop, and upload
 * collects the four requests a chunk sends. Each test enqueues a response for every request it
 * expects.
 */
package com.zenravex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The test host has no video hardware: Robolectric's codec list and codecs stand for the device's
 * AVC and AAC encoders, and the test plays the part of the device's surfaces (the game's picture
 * and the encoder's input) and feeds the encoder what its input surface would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest
{
	/** The game's view, with a surface as a device's has. */
	static class GameSurface extends SurfaceView
	{
		/**
		 * A real Surface over a SurfaceTexture, handed out in place of the holder's own surface.
		 */
		final Surface surface = new Surface(new SurfaceTexture(0));

		GameSurface(Context context) { super(context); }

		@Override
		public SurfaceHolder getHolder()
		{
			SurfaceHolder holder = super.getHolder();
			// The dynamic proxy forwards every SurfaceHolder call to the real holder except
			// getSurface, which returns the surface above.
			return (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(holder, args));
		}
	}

	MockWebServer server;
	Activity activity;
	ScreenRecorder recorder;

	@Before
	public void setUp() throws Exception
	{
		ZenraVexTest.newProcess();
		// Its name is the one the first test expects in the upload's encoder field.
		ShadowMediaCodecList.addCodec(avcEncoder("c2.android.avc.encoder", MediaCodecInfo.CodecProfileLevel.AVCLevel41));
		// The shadow AVC encoder copies each input to its output unchanged; the AAC one writes
		// three fixed bytes per input and marks the input consumed.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1000, 1000, (in, out) -> out.put(in)));
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> { out.put(new byte[] { 0x21, 0x10, 0x04 }); in.position(in.limit()); }));

		server = new MockWebServer();
		server.start();
		// ErrorReporter takes its server URL from this property; tearDown clears it.
		System.setProperty(ErrorReporter.SERVER_PROPERTY, server.url("/").toString());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		SurfaceView surface = new GameSurface(activity);
		activity.setContentView(surface);
		ShadowLooper.idleMainLooper();

		// Create sends one request; waiting for it here means later takeRequest calls see only
		// recording traffic.
		server.enqueue(new MockResponse().setBody(ZenraVexTest.REGISTERED));
		ZenraVex.Create(activity, surface, "devkey", "projkey", true, true, IVConsentFormShowTrigger.Manual, "Unity");
		server.takeRequest(5, TimeUnit.SECONDS);
		ZenraVex.SetConsentStatus(IVConsentStatus.Obtained);
		recorder = ZenraVex.getInstance().recorder;
	}

	/** A device's AVC encoder, with the sizes of its level. */
	static MediaCodecInfo avcEncoder(String name, int level)
	{
		// One Baseline profile at the given level; the level limits which sizes the recorder
		// accepts for this encoder.
		MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
		baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
		baseline.level = level;
		MediaFormat caps = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
		return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
			.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(caps).setIsEncoder(true)
				.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface })
				.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { baseline }).build()).build();
	}

	@After
	public void tearDown() throws Exception
	{
		// Stops any recording a test left running before the server shuts down.
		recorder.abortRecording();
		System.clearProperty(ErrorReporter.SERVER_PROPERTY);
		server.shutdown();
	}

	/** What the device does between the encoder's input surface and its output: one frame in. */
	void feedEncoder()
	{
		// Waits up to 10 ms for an input buffer; if none is free, the frame is skipped this round.
		int index = recorder.encoder.dequeueInputBuffer(10000);
		if (index < 0) return;
		// Five fixed bytes stand for one frame; the shadow encoder copies them to its output.
		recorder.encoder.getInputBuffer(index).put(new byte[] { 0, 0, 0, 1, 0x65 });
		recorder.encoder.queueInputBuffer(index, 0, 5, 0, 0);
	}

	/** Prepares and starts on the game's thread; the test stands for the encoder's input surface. */
	void startRecording(int chunkSeconds)
	{
		recorder.prepareRecording("dev-1", "s-1", chunkSeconds);
		assertTrue(recorder.prepared);
		// The input surface is set by hand, since the test plays the encoder's input surface.
		recorder.inputSurface = new Surface(new SurfaceTexture(1));
		recorder.startRecording();
		assertTrue(recorder.recording);
	}

	/** Runs the game's thread (where the frame-rate monitor lives) and feeds the encoder, until done or out of time. */
	void play(long millis, java.util.function.BooleanSupplier done) throws Exception
	{
		// Each round runs up to 200 main-looper tasks, feeds one frame and sleeps 20 ms, so about
		// 50 frames a second reach the encoder.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && !done.getAsBoolean())
		{
			for (int i = 0; i < 200; i++) shadowOf(Looper.getMainLooper()).runOneTask();
			// A chained chunk's encoder gives no input surface on the test host.
			if (recorder.recording && recorder.inputSurface == null) recorder.inputSurface = new Surface(new SurfaceTexture(1));
			if (recorder.recording) feedEncoder();
			Thread.sleep(20);
		}
	}

	Map<String, String> upload() throws Exception
	{
		Map<String, String> parts = new HashMap<>();
		long end = System.currentTimeMillis() + 5000;
		// Stops at four parts or after 5 s; parts are keyed by path, so a second chunk's requests
		// would replace the first's.
		while (parts.size() < 4 && System.currentTimeMillis() < end)
		{
			// WorkManager reports back on the game's main thread.
			for (int i = 0; i < 200; i++) shadowOf(Looper.getMainLooper()).runOneTask();
			RecordedRequest request = server.takeRequest(50, TimeUnit.MILLISECONDS);
			// takeRequest returns null after 50 ms without a request, which lets the loop run the
			// looper again.
			if (request != null) parts.put(request.getPath(), request.getBody().readUtf8());
		}
		return parts;
	}

	@Test
	public void recordsAChunkWithTouchesAndUploadsItsFiles() throws Exception
	{
		// A 2-second session in 2-second chunks: the only chunk is the last, so its start request
		// says final.
		ZenraVex.session.maxSeconds = 2;
		for (int i = 0; i < 4; i++) server.enqueue(new MockResponse());
		startRecording(2);
		// Waits until the muxer has started before touching.
		play(2000, () -> recorder.muxerStarted);
		long down = SystemClock.uptimeMillis();
		recorder.recordTouch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
		recorder.recordTouch(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 120, 200, 0));
		// Down and up for the same pointer make one TouchPoint; it stays after the up and is gone
		// once recording ends.
		assertEquals(1, recorder.touchPoints.size());
		play(4000, () -> !recorder.recording);
		assertTrue(recorder.touchPoints.isEmpty());
		assertFalse(recorder.recording);
		assertEquals(2, recorder.recordedSeconds);

		Map<String, String> parts = upload();
		JSONObject start = new JSONObject(parts.get("/video/start"));
		assertEquals("s-1", start.getString("session"));
		assertEquals(recorder.videoId, start.getString("video"));
		assertEquals("c2.android.avc.encoder", start.getString("encoder"));
		assertTrue(start.getBoolean("final"));
		assertTrue(parts.get("/video/vtt").contains("WEBVTT"));
		assertTrue(parts.get("/video/metadata").contains("\"touches\":[{"));
		// The video part's filename is sessionId_videoId.mp4, the naming UploadFallbackTask
		// parses.
		assertTrue(parts.get("/video/video").contains("filename=\"s-1_" + recorder.videoId + ".mp4\""));
		File video = new File(recorder.videoPath);
		// The file is deleted after the server answers, off this thread, so the test waits up to
		// 40 × 50 ms = 2 s.
		for (int i = 0; i < 40 && video.exists(); i++) Thread.sleep(50);
		assertFalse(video.exists());
	}

	@Test
	public void aChunkWithTimeLeftGoesThroughWorkManagerAndTheNextOneStarts() throws Exception
	{
		// A device's working network is validated, which WorkManager waits for.
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
		shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
		// A single-thread executor makes WorkManager run the upload worker within this test.
		WorkManager.initialize(activity, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
		try
		{
			ZenraVex.session.maxSeconds = 2;
			for (int i = 0; i < 4; i++) server.enqueue(new MockResponse());
			// 1-second chunks in a 2-second session: the first chunk has time left, so its upload
			// says final false and a second chunk starts.
			startRecording(1);
			String firstVideo = recorder.videoPath;
			// Done once videoPath names a new chunk and that chunk is recording.
			play(4000, () -> !recorder.videoPath.equals(firstVideo) && recorder.recording);
			assertEquals(1, recorder.recordedSeconds);
			assertTrue(recorder.recording);

			Map<String, String> parts = upload();
			assertFalse(new JSONObject(parts.get("/video/start")).getBoolean("final"));
			assertTrue(parts.get("/video/metadata").contains("\"battery\""));
		}
		finally
		{
			// The other tests run in this process without WorkManager, as a game that disables it.
			WorkManagerImpl.setDelegate(null);
			// WorkManager's default instance is static; clearing it by reflection leaves later
			// tests without one.
			java.lang.reflect.Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@Test
	public void aSessionOfTwoChunksSendsEachChunksOwnFilesAndBookmarksFromItsStart() throws Exception
	{
		ZenraVex.session.maxSeconds = 2;
		// Two chunks of four requests each need eight responses.
		for (int i = 0; i < 8; i++) server.enqueue(new MockResponse());
		startRecording(1);
		String firstVideo = recorder.videoId;
		play(2000, () -> recorder.muxerStarted);
		// Another 300 ms of recording puts the bookmark after the first chunk's start, so its
		// sample time is above 0.
		play(300, () -> false);
		ZenraVex.ToggleBookmark("Boss fight", true);
		play(8000, () -> recorder.recordedSeconds == 2 && !recorder.recording);

		// Each chunk's requests, by the video id that they name.
		Map<String, Map<String, String>> chunks = new HashMap<>();
		for (int i = 0; i < 8; i++)
		{
			RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
			String body = request.getBody().readUtf8();
			// File parts name the chunk in a multipart field called video; the start request is
			// JSON with a video key, so either gives the chunk's id.
			java.util.regex.Matcher video = java.util.regex.Pattern.compile("name=\"video\".*?\r\n\r\n(\\d+)\r\n", java.util.regex.Pattern.DOTALL).matcher(body);
			String id = video.find() ? video.group(1) : new JSONObject(body).getString("video");
			// Each file part is named after its own chunk: s-1_, its id and an extension.
			if (!request.getPath().equals("/video/start")) assertTrue(body.contains("filename=\"s-1_" + id + "."));
			chunks.computeIfAbsent(id, k -> new HashMap<>()).put(request.getPath(), body);
		}
		assertEquals(2, chunks.size());
		// Two ids with four requests each: no chunk sent another's files.
		for (Map<String, String> parts : chunks.values()) assertEquals(4, parts.size());

		JSONObject first = metaData(chunks.get(firstVideo)), second = metaData(chunks.get(recorder.videoId));
		assertTrue(first.getJSONArray("bookmarks").getJSONObject(0).getJSONArray("samples").getJSONObject(0).getLong("t") > 0);
		JSONObject carried = second.getJSONArray("bookmarks").getJSONObject(0);
		assertEquals(1, carried.getJSONArray("samples").length());
		// The bookmark still on when the second chunk starts is carried into it with one sample at
		// t 0, that chunk's start.
		assertEquals(0, carried.getJSONArray("samples").getJSONObject(0).getLong("t"));
		File folder = new File(activity.getCacheDir(), "ZenraVex");
		// Every file is deleted once sent; the test waits up to 2 s for the folder to empty.
		for (int i = 0; i < 40 && folder.list().length > 0; i++) Thread.sleep(50);
		assertEquals(0, folder.list().length);
	}

	static JSONObject metaData(Map<String, String> parts) throws Exception
	{
		String body = parts.get("/video/metadata");
		// Cuts the metadata JSON out of the multipart body, from its first {" to its last }.
		return new JSONObject(body.substring(body.indexOf("{\""), body.lastIndexOf('}') + 1));
	}

	@Test
	public void declinedConsentAbortsWithoutAnUploadNowOrLater() throws Exception
	{
		startRecording(1);
		play(300, () -> false);
		// Declining consent stops the recording at once.
		ZenraVex.SetConsentStatus(IVConsentStatus.Declined);
		assertFalse(recorder.recording);
		play(1500, () -> false);
		// A later session sends what earlier ones left; the aborted chunk is not among it.
		IVUtils.setPref(IVUtils.SESSION_KEY, "later");
		new UploadFallbackTask().run();
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void withoutAnAvcEncoderPreparationReportsAndNothingStarts() throws Exception
	{
		// An empty codec list leaves no AVC encoder to choose.
		ShadowMediaCodecList.reset();
		server.enqueue(new MockResponse());
		recorder.prepareRecording("dev-1", "s-1", 1);
		assertFalse(recorder.prepared);
		recorder.startRecording();
		assertFalse(recorder.recording);
		// The failure goes to /error with the device id given to prepareRecording.
		RecordedRequest report = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("/error", report.getPath());
		JSONObject sent = new JSONObject(report.getBody().readUtf8());
		assertEquals("dev-1", sent.getString("device"));
		assertEquals("AVC encoder is unavailable. Cannot record video!", sent.getString("message"));
	}

	@Test
	public void theChosenEncoderIsCreatedAtASizeItSupports()
	{
		// The device lists a hardware encoder first; c2.android's is chosen, and its level stops
		// at 1620 blocks: the 1066x480 that a 1600x720 screen scales to is too large.
		ShadowMediaCodecList.reset();
		ShadowMediaCodecList.addCodec(avcEncoder("OMX.vendor.avc.encoder", MediaCodecInfo.CodecProfileLevel.AVCLevel51));
		ShadowMediaCodecList.addCodec(avcEncoder("c2.android.avc.encoder", MediaCodecInfo.CodecProfileLevel.AVCLevel3));
		recorder.surfaceView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(1600, 720));
		ShadowLooper.idleMainLooper();

		recorder.prepareRecording("dev-1", "s-1", 1);
		assertTrue(recorder.prepared);
		assertEquals("c2.android.avc.encoder", recorder.encoder.getName());
		// At 16-pixel blocks, 1066x480 is 67 × 30 = 2010 blocks, over the limit, while 854x480 is
		// 54 × 30 = 1620, exactly at it.
		assertArrayEquals(new int[] { 854, 480 }, new int[] { recorder.encodedWidth, recorder.encodedHeight });
	}

	@Test
	public void chunksLeftByEarlierSessionsAreSentAndTheCurrentSessionsKept() throws Exception
	{
		File folder = new File(activity.getCacheDir(), "ZenraVex");
		folder.mkdirs();
		// old_100 belongs to another session and is sent; s-1_200 belongs to the current session
		// and is skipped.
		for (String name : new String[] { "old_100", "s-1_200" })
			for (String ending : new String[] { ".mp4", ".vtt", ".txt" })
				assertTrue(new File(folder, name + ending).createNewFile());
		for (int i = 0; i < 4; i++) server.enqueue(new MockResponse());

		new UploadFallbackTask().run();
		Map<String, String> parts = upload();
		JSONObject start = new JSONObject(parts.get("/video/start"));
		assertEquals("old", start.getString("session"));
		assertEquals("100", start.getString("video"));
		assertFalse(new File(folder, "old_100.mp4").exists());
		assertTrue(new File(folder, "s-1_200.mp4").exists());
		// Five requests: the registration plus the four for old_100.
		assertEquals(5, server.getRequestCount());
	}

	@Test
	public void frameRatesAreColouredAndSizesCappedOnTheShortSide()
	{
		// Rates are capped at 120; 30 shows yellow and 29 red.
		assertEquals("<c.lime>120.0</c>", ScreenRecorder.formatFps(200f));
		assertEquals("<c.yellow>30.0</c>", ScreenRecorder.formatFps(30f));
		assertEquals("<c.red>29.0</c>", ScreenRecorder.formatFps(29f));
		// The short side is scaled to 480: 1920 × 480 / 1080 = 853.3 comes out as 852, a portrait
		// size is scaled the same way, and a short side already under the cap keeps the size.
		assertArrayEquals(new int[] { 852, 480 }, ScreenRecorder.scaleSize(1920, 1080, 480));
		assertArrayEquals(new int[] { 480, 852 }, ScreenRecorder.scaleSize(1080, 1920, 480));
		assertArrayEquals(new int[] { 640, 360 }, ScreenRecorder.scaleSize(640, 360, 720));
	}
}
