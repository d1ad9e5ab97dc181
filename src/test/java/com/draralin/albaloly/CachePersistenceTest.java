/*
 * Checks how AudioCacheService persists its map. SAVE_CACHE and LOAD_CACHE start AudioCacheSaver
 * and AudioCacheLoader, TestSupport.runStartedServices then runs those services, and the results
 * are read back either through a separate AudioCacheMap.load or through getCache. The service is
 * created and bound the same way as in AudioCacheServiceTest. store and read let each test start
 * from, and check against, a known file.
 */
package com.draralin.albaloly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Saving, loading, switching and merging cache files through the saver and loader services. */
@RunWith(RobolectricTestRunner.class)
public class CachePersistenceTest
{
	/**
	 * Literal copies of the persistence intent names, so a renamed action or extra in the service
	 * fails here.
	 */
	static final String ACTION_SAVE_CACHE = "com.draralin.albaloly.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE = "com.draralin.albaloly.AudioCache.action.LOAD_CACHE";
	static final String BROADCAST_SAVED = "com.draralin.albaloly.AudioCache.broadcast.SAVED";
	static final String BROADCAST_LOADED = "com.draralin.albaloly.AudioCache.broadcast.LOADED";
	static final String EXTRA_FILENAME = "com.draralin.albaloly.extra.FILENAME";
	static final String EXTRA_ONLY_IF_CHANGED = "com.draralin.albaloly.extra.ONLY_IF_CHANGED";
	static final String EXTRA_MERGE_AND_DELETE = "com.draralin.albaloly.extra.MERGE_AND_DELETE";

	private static final String SONG = "http://music.test/song.mp3";
	private static final String STORED_SONG = "http://music.test/stored.mp3";

	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = AudioCacheServiceTest.bind(controller);
	}

	@After
	public void tearDown() {
		// The destroy test destroys the controller itself and nulls it, so it isn't destroyed a
		// second time here.
		if (controller != null) controller.destroy();
	}

	/**
	 * Writes a file holding one pinned, DOWNLOADED item with an explicit path, which a later load
	 * or merge must bring into the service.
	 */
	private static void store(String filename) throws Exception {
		AudioCacheMap stored = new AudioCacheMap(10, null);
		stored.setPath(STORED_SONG, "/music/stored.mp3");
		stored.setPinned(STORED_SONG, true);
		stored.setStatus(STORED_SONG, CacheItem.Status.DOWNLOADED);
		stored.save(TestSupport.context(), filename);
	}

	/**
	 * Loads into a separate map, so checks on the file don't go through the service's own map.
	 */
	private static AudioCacheMap read(String filename) throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.load(TestSupport.context(), filename);
		return map;
	}

	@Test
	public void saveWritesTheItemsOnlyWhenChangedAndHoldsBackALoad() throws Exception {
		service.setItemState(SONG, 3, CacheItem.Status.DOWNLOADED);
		service.setItemPinned(SONG, true);
		TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST_SAVED);

		// The first save starts AudioCacheSaver; the load requested next, with startId 2, is not
		// started while that save is pending.
		controller.withIntent(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved.cache")).startCommand(0, 1);
		// A load asked for during the save waits for it.
		controller.withIntent(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "saved.cache")).startCommand(0, 2);
		// Exactly one started service, the saver, shows the load was held back rather than started
		// alongside it.
		List<Intent> started = shadowOf(TestSupport.context()).getAllStartedServices();
		assertEquals(1, started.size());
		assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
		TestSupport.runStartedServices();

		assertEquals("saved.cache", broadcasts.last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
		CacheItem item = read("saved.cache").getItem(SONG);
		assertEquals(3, item.priority);
		assertTrue(item.pinned);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		// The service's live map stays a different object from the one registered under
		// saved.cache.
		assertNotSame(service.cache, AudioCacheService.getCache("saved.cache"));

		// Nothing has changed since the save that just ran, so ONLY_IF_CHANGED starts no saver.
		controller.withIntent(new Intent(ACTION_SAVE_CACHE)
				.putExtra(EXTRA_FILENAME, "saved.cache")
				.putExtra(EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 3);
		assertNull(shadowOf(TestSupport.context()).peekNextStartedService());

		// A change made while a save runs is saved again by the next ONLY_IF_CHANGED.
		controller.withIntent(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved.cache")).startCommand(0, 4);
		// The sleeps put the status change after the save is requested and before the saver runs;
		// the later ONLY_IF_CHANGED must still treat the map as changed and start a saver.
		Thread.sleep(10);
		service.setItemStatus(SONG, CacheItem.Status.QUEUED);
		Thread.sleep(10);
		TestSupport.runStartedServices();
		controller.withIntent(new Intent(ACTION_SAVE_CACHE)
				.putExtra(EXTRA_FILENAME, "saved.cache")
				.putExtra(EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 5);
		assertNotNull(shadowOf(TestSupport.context()).peekNextStartedService());
	}

	@Test
	public void switchingLoadsTheFileAndKeepsTheOutgoingDownloads() throws Exception {
		store("switch.cache");
		TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST_LOADED, AudioCacheServiceTest.BROADCAST_ERROR);

		// After switchCache is called, SONG is pinned on the outgoing map while the load is still
		// pending; once the load finishes, the new map must hold both the stored item and SONG.
		service.switchCache("switch.cache", true);
		// A download that ends while the file loads.
		service.setItemPinned(SONG, true);
		TestSupport.runStartedServices();

		assertEquals("switch.cache", broadcasts.last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
		// After the switch, the service's map is the very object registered for switch.cache.
		assertSame(AudioCacheService.getCache("switch.cache"), service.cache);
		assertTrue(service.isItemDownloaded(STORED_SONG));
		assertEquals("/music/stored.mp3", service.getItemPath(STORED_SONG));
		assertTrue(service.isItemDownloaded(SONG));
		assertNull(broadcasts.last(AudioCacheServiceTest.BROADCAST_ERROR));

		// Loading a file that doesn't exist reports an ERROR broadcast instead of LOADED.
		controller.withIntent(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "missing.cache")).startCommand(0, 1);
		TestSupport.runStartedServices();
		assertNotNull(broadcasts.last(AudioCacheServiceTest.BROADCAST_ERROR));
	}

	/**
	 * Merging old.cache into the current map adds its downloaded item, keeps current.cache as the
	 * service's map, unregisters old.cache, deletes the file and records a notfound_old.cache flag
	 * in the service's preferences.
	 */
	@Test
	public void mergeAndDeleteAddsTheOtherFilesItemsAndDeletesIt() throws Exception {
		store("old.cache");
		// Switch to an empty current.cache first, so the merge has a distinct target map.
		service.switchCache("current.cache", false);
		TestSupport.runStartedServices();
		service.setItemPinned(SONG, true);
		TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST_LOADED);

		service.startService(new Intent(service, AudioCacheLoader.class)
				.putExtra(EXTRA_FILENAME, "old.cache")
				.putExtra(EXTRA_MERGE_AND_DELETE, true));
		TestSupport.runStartedServices();

		assertEquals("old.cache", broadcasts.last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
		assertTrue(service.isItemDownloaded(STORED_SONG));
		assertTrue(service.isItemDownloaded(SONG));
		assertSame(service.cache, AudioCacheService.getCache("current.cache"));
		assertNull(AudioCacheService.getCache("old.cache"));
		assertFalse(service.getFileStreamPath("old.cache").exists());
		assertTrue(service.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
	}

	/**
	 * Destroying the service with an unsaved change starts a saver. Running it writes the QUEUED
	 * status into closing.cache, which a fresh read then sees.
	 */
	@Test
	public void destroyingTheServiceSavesAChangedMap() throws Exception {
		service.switchCache("closing.cache", false);
		TestSupport.runStartedServices();
		service.setItemStatus(SONG, CacheItem.Status.QUEUED);

		controller.destroy();
		// Nulled so tearDown skips a second destroy.
		controller = null;
		TestSupport.runStartedServices();

		assertEquals(CacheItem.Status.QUEUED, read("closing.cache").getItem(SONG).status);
	}
}
