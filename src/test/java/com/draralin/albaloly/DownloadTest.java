/*
 * Drives the audio cache service through complete downloads against a local HTTP server. A test
 * starts a download on the bound service, and TestSupport.runStartedServices runs each
 * IntentService that gets started and delivers its local broadcasts. The test then checks the
 * statuses, the stored file, the notification, the autoplay broadcast and the foreground state.
 * setUp gives every test a new server, service and broadcast manager, and tearDown destroys the
 * service before it stops the server.
 */
package com.draralin.albaloly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Downloads through FileDownloader from an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * These action, broadcast and extra names must match the strings the service and downloader
	 * use, or the intents built here reach nothing and the receivers hear nothing.
	 */
	static final String ACTION_DOWNLOAD = "com.draralin.albaloly.AudioCache.action.DOWNLOAD";
	static final String BROADCAST_DOWNLOADING = "com.draralin.albaloly.AudioCache.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = "com.draralin.albaloly.AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_ALREADY_IN_CACHE = "com.draralin.albaloly.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String BROADCAST_DOWNLOADER_PROGRESS = "com.draralin.albaloly.FileDownloader.broadcast.PROGRESS";
	static final String EXTRA_AUTOPLAY = "com.draralin.albaloly.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "com.draralin.albaloly.extra.AUTOPLAY_INTENT";
	static final String AUTOPLAY = "com.draralin.albaloly.test.AUTOPLAY";

	/**
	 * Every successful request returns this payload: 50,000 bytes, each set to 7 in setUp, so a
	 * stored file can be compared byte for byte and the progress maximum can be checked against
	 * its length.
	 */
	private final byte[] song = new byte[50000];
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		Arrays.fill(song, (byte) 7);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in missing.mp3 get a 404 with no body (length -1). page.mp3 is sent
			// whole but labelled text/html, and every other path is audio/mpeg. The failure test
			// relies on these outcomes.
			if (path.endsWith("missing.mp3")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
				exchange.sendResponseHeaders(200, song.length);
				exchange.getResponseBody().write(song);
			}
			exchange.close();
		});
		server.start();
		base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = AudioCacheServiceTest.bind(controller);
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop(0);
	}

	/**
	 * Wraps a plain AUTOPLAY broadcast; autoplaySent looks for it among the broadcasts recorded on
	 * the application context.
	 */
	private PendingIntent autoplayIntent() {
		return PendingIntent.getBroadcast(service, 0, new Intent(AUTOPLAY), 0);
	}

	private boolean autoplaySent() {
		for (Intent intent : shadowOf(TestSupport.context()).getBroadcastIntents()) {
			if (AUTOPLAY.equals(intent.getAction())) return true;
		}
		return false;
	}

	/**
	 * Collects, in arrival order, the STATUS extra of every recorded broadcast whose FILE extra
	 * equals the key, so the states one download passed through can be compared as a list.
	 */
	private List<String> statuses(TestSupport.Broadcasts broadcasts, String key) {
		List<String> result = new ArrayList<>();
		for (Intent intent : broadcasts.received) {
			if (key.equals(intent.getStringExtra(AudioCacheServiceTest.EXTRA_FILE))) {
				result.add(intent.getStringExtra(AudioCacheServiceTest.EXTRA_STATUS));
			}
		}
		return result;
	}

	@Test
	public void downloadStoresTheFileAndReportsEachStep() throws Exception {
		String uri = base + "song.mp3";
		TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(AudioCacheServiceTest.BROADCAST_STATUS_CHANGE,
				BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED);
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each progress broadcast takes a snapshot of the download notification at that moment, so
		// the last entry holds the final progress values.
		List<Notification> progress = new ArrayList<>();
		IntentFilter progressFilter = new IntentFilter(BROADCAST_DOWNLOADER_PROGRESS);
		// Broadcasts that carry the default category only match a filter that lists it too.
		progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		}, progressFilter);

		controller.withIntent(new Intent(ACTION_DOWNLOAD)
				.putExtra(AudioCacheServiceTest.EXTRA_FROM_URI, uri)
				.putExtra(EXTRA_AUTOPLAY, true)
				.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent())).startCommand(0, 1);
		// This is checked before the downloader runs: accepting the command alone puts the service
		// in the foreground with the download notification.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		TestSupport.runStartedServices();

		// The three statuses must arrive in exactly this order, with no others for this URI.
		// Afterwards both progress and its maximum read 50,000 and the foreground has been left.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(broadcasts, uri));
		assertTrue(service.isItemDownloaded(uri));
		String path = service.getItemPath(uri);
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, broadcasts.last(BROADCAST_DOWNLOADING).getStringExtra(AudioCacheServiceTest.EXTRA_TO_PATH));
		assertEquals(uri, broadcasts.last(BROADCAST_DOWNLOADED).getStringExtra(AudioCacheServiceTest.EXTRA_FROM_URI));
		Notification last = progress.get(progress.size() - 1);
		assertEquals(song.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(song.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
		assertTrue(autoplaySent());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cachedFileIsKeptUnlessOverwriteIsAsked() throws Exception {
		String uri = base + "song.mp3";
		service.downloadItem(uri);
		TestSupport.runStartedServices();
		File file = new File(service.getItemPath(uri));
		// Replacing the cached bytes makes it visible whether a later call downloads the file
		// again.
		Files.write(file.toPath(), "older".getBytes(StandardCharsets.UTF_8));
		TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST_ALREADY_IN_CACHE);

		// The call reports success yet queues no service, and the ALREADY_IN_CACHE broadcast only
		// arrives once the main looper is idled.
		assertTrue(service.downloadItem(uri));
		assertNull(shadowOf(TestSupport.context()).peekNextStartedService());
		TestSupport.idle();
		assertEquals(file.getPath(), broadcasts.last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheServiceTest.EXTRA_TO_PATH));
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
		// No download started, so the service stays out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		// With these arguments the download runs again, the file once more equals the served
		// bytes, and the status moves from READY to DOWNLOADED.
		assertTrue(service.download(uri, true, false, null));
		TestSupport.runStartedServices();
		assertArrayEquals(song, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
	}

	@Test
	public void refusedTypeOrHttpErrorEndsInErrorWithNoFile() throws Exception {
		// Both failure kinds run on the same service: an HTML body under an .mp3 name and a 404.
		// Each gets its own receiver, and the name is the assertion message so a broken case can
		// be told apart.
		for (String name : new String[] {"page.mp3", "missing.mp3"}) {
			String uri = base + name;
			TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(AudioCacheServiceTest.BROADCAST_ERROR);

			service.downloadItem(uri);
			TestSupport.runStartedServices();

			assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
			assertNotNull(name, broadcasts.last(AudioCacheServiceTest.BROADCAST_ERROR).getStringExtra(AudioCacheServiceTest.EXTRA_FILE));
			assertFalse(new File(service.getItemPath(uri)).exists());
			// Neither the final file nor its .part companion may remain.
			assertFalse(new File(service.getItemPath(uri) + ".part").exists());
		}
	}

	@Test
	public void downloadFinishedUnderAnotherCacheFileIsRecordedInThatFile() throws Exception {
		String uri = base + "song.mp3";
		TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST_DOWNLOADED);
		// The download is queued while first.cache is current, but the cache switches before
		// runStartedServices lets the download run.
		service.switchCache("first.cache", false);
		service.download(uri, false, true, autoplayIntent());
		service.switchCache("second.cache", false);

		TestSupport.runStartedServices();

		// Reloading first.cache from storage shows the finished download was recorded in the map
		// that was current when it was queued, while the current map does not list the URI.
		AudioCacheMap first = new AudioCacheMap(10, null);
		first.load(service, "first.cache");
		assertTrue(first.isDownloaded(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
		assertTrue(new File(first.getItemPath(uri)).exists());
		assertFalse(service.isItemDownloaded(uri));
		assertEquals(uri, broadcasts.last(BROADCAST_DOWNLOADED).getStringExtra(AudioCacheServiceTest.EXTRA_FROM_URI));
		assertTrue(autoplaySent());
		// The last download ending saves the current map.
		assertTrue(service.getFileStreamPath("second.cache").exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
