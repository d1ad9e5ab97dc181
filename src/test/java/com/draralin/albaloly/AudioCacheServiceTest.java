/*
 * Drives AudioCacheService under Robolectric through its bound API, its DELETE start command and
 * its size-limited eviction, and also checks AudioCacheMap on its own. Each test creates and binds
 * a fresh service in setUp and destroys it in tearDown. TestSupport.idle runs the queued work
 * before broadcasts, files and item state are checked. The action and extra names are spelled out
 * as literals, so renaming one in the service fails these tests. CachePersistenceTest reuses bind
 * and BROADCAST_ERROR from here.
 */
package com.draralin.albaloly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map's rules, and the service's bound API, deletes and evictions. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Literal copies of the service's intent names; a test compares them with what the service
	 * actually sends and accepts.
	 */
	static final String ACTION_DELETE = "com.draralin.albaloly.AudioCache.action.DELETE";
	static final String BROADCAST_STATUS_CHANGE = "com.draralin.albaloly.AudioCache.broadcast.STATUS_CHANGE";
	static final String BROADCAST_DELETED = "com.draralin.albaloly.AudioCache.broadcast.DELETED";
	static final String BROADCAST_ERROR = "com.draralin.albaloly.AudioCache.broadcast.ERROR";
	static final String EXTRA_FROM_URI = "com.draralin.albaloly.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.draralin.albaloly.extra.TO_PATH";
	static final String EXTRA_STATUS = "com.draralin.albaloly.extra.STATUS";
	static final String EXTRA_FILE = "com.draralin.albaloly.extra.FILE";
	static final String EXTRA_ERROR_MESSAGE = "com.draralin.albaloly.extra.ERROR_MESSAGE";

	private static final String SONG = "http://music.test/albums/song.mp3";
	private static final String UNKNOWN = "http://music.test/unknown.mp3";

	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// create() runs onCreate, so the service's map exists before bind asks for it.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = bind(controller);
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/**
	 * Calls onBind directly instead of going through a ServiceConnection; the cast is unchecked
	 * because ServiceBinder is generic, and it throws ClassCastException if onBind returns any
	 * other binder.
	 */
	@SuppressWarnings("unchecked")
	static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
		IBinder binder = controller.get().onBind(new Intent(TestSupport.context(), AudioCacheService.class));
		return ((ServiceBinder<AudioCacheService>) binder).getService();
	}

	/**
	 * Makes an empty file at the service's path for the key, so a delete or eviction has something
	 * real to remove. mkdirs returns false when the folder already exists, hence the isDirectory
	 * fallback. createNewFile fails if the file is already there.
	 */
	private File createFile(String key) throws Exception {
		File file = new File(service.getItemPath(key));
		assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
		assertTrue(file.createNewFile());
		return file;
	}

	/**
	 * Only setItemState and setItemStatus count as status changes, so the listener and the
	 * broadcast each see two events (QUEUED, DOWNLOADING). The priority and pinned changes produce
	 * none.
	 */
	@Test
	public void boundApiChangesItemsAndReportsStatusChanges() {
		TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST_STATUS_CHANGE);
		List<String> heard = new ArrayList<>();
		service.setStatusListener((key, status) -> heard.add(key + " " + status));

		service.setItemState(SONG, 5, CacheItem.Status.QUEUED);
		service.setItemStatus(SONG, CacheItem.Status.DOWNLOADING);
		service.setItemPriority(SONG, 7);
		service.setItemPinned(SONG, true);
		TestSupport.idle();

		CacheItem item = service.getItem(SONG);
		assertEquals(CacheItem.Status.DOWNLOADING, item.status);
		assertEquals(7, item.priority);
		assertTrue(item.pinned);
		assertEquals(Arrays.asList(SONG + " QUEUED", SONG + " DOWNLOADING"), heard);
		assertEquals(2, broadcasts.received.size());
		Intent last = broadcasts.last(BROADCAST_STATUS_CHANGE);
		assertEquals("DOWNLOADING", last.getStringExtra(EXTRA_STATUS));
		assertEquals(SONG, last.getStringExtra(EXTRA_FILE));

		// The item is DOWNLOADING, not DOWNLOADED, so isItemDownloaded is true here through the
		// pinned flag; the failed-delete test shows pinning alone is enough.
		assertTrue(service.isItemCached(SONG));
		assertTrue(service.isItemDownloaded(SONG));
		// The file name is the URL's last path segment, and the item path is the cache path plus
		// "/" plus that name.
		assertEquals("song.mp3", service.getItemFileName(SONG));
		assertEquals(service.getCachePath() + "/song.mp3", service.getItemPath(SONG));
		assertFalse(service.isItemCached(UNKNOWN));
		// getItem on an unknown key returns an item object rather than null, with an empty key.
		assertEquals("", service.getItem(UNKNOWN).key);
	}

	/**
	 * A pinned, DOWNLOADED item with a real file: DELETE must remove the file, unpin the item, set
	 * it back to READY and send exactly one DELETED broadcast, with no ERROR.
	 */
	@Test
	public void deleteRemovesTheFileAndUnpinsTheItem() throws Exception {
		service.setItemPinned(SONG, true);
		service.setItemStatus(SONG, CacheItem.Status.DOWNLOADED);
		File file = createFile(SONG);
		TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST_DELETED, BROADCAST_ERROR);

		// startCommand(flags 0, startId 1) feeds the intent to onStartCommand, the same way a
		// startService call would.
		controller.withIntent(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, SONG)).startCommand(0, 1);
		TestSupport.idle();

		assertFalse(file.exists());
		assertFalse(service.isItemDownloaded(SONG));
		assertEquals(CacheItem.Status.READY, service.getItem(SONG).status);
		Intent deleted = broadcasts.last(BROADCAST_DELETED);
		assertEquals(SONG, deleted.getStringExtra(EXTRA_FROM_URI));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
		assertEquals(1, broadcasts.received.size());
	}

	/**
	 * deleteItem returns true for a known key even though the removal later fails. The failure
	 * arrives as one ERROR broadcast carrying the key and the formatted message with the path, and
	 * the item stays pinned. An unknown key returns false and is not added.
	 */
	@Test
	public void deleteThatFailsReportsAnErrorAndUnknownKeysChangeNothing() throws Exception {
		service.setItemPinned(SONG, true);
		// A folder with a file in it can't be deleted as a file.
		File folder = new File(service.getItemPath(SONG));
		assertTrue(folder.mkdirs());
		assertTrue(new File(folder, "inside").createNewFile());
		TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST_DELETED, BROADCAST_ERROR);

		assertTrue(service.deleteItem(SONG));
		TestSupport.idle();

		Intent error = broadcasts.last(BROADCAST_ERROR);
		assertEquals(SONG, error.getStringExtra(EXTRA_FILE));
		assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(EXTRA_ERROR_MESSAGE));
		assertTrue(service.isItemDownloaded(SONG));
		assertFalse(service.deleteItem(UNKNOWN));
		assertFalse(service.isItemCached(UNKNOWN));
		assertEquals(1, broadcasts.received.size());
	}

	/**
	 * Fills the map to defaultCacheSize with 0.mp3 added first. For a size N, keys 0..N-1 make N
	 * items, so the next insert must evict 0.mp3, delete its file and report the removal as
	 * DELETED.
	 */
	@Test
	public void evictionDeletesTheLeastRecentlyUsedFileAndBroadcastsDeleted() throws Exception {
		String oldest = "http://music.test/0.mp3";
		service.setItemStatus(oldest, CacheItem.Status.READY);
		File file = createFile(oldest);
		for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setItemStatus("http://music.test/" + i + ".mp3", CacheItem.Status.READY);
		}
		assertTrue(service.isItemCached(oldest));
		TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST_DELETED);

		service.setItemStatus("http://music.test/new.mp3", CacheItem.Status.READY);
		TestSupport.idle();

		assertFalse(service.isItemCached(oldest));
		assertFalse(file.exists());
		Intent deleted = broadcasts.last(BROADCAST_DELETED);
		assertEquals(oldest, deleted.getStringExtra(EXTRA_FROM_URI));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
	}

	/**
	 * Capacity 3 with a pinned, then b and c. getItem("b") makes b more recent, so adding d evicts
	 * c. Adding e then evicts b, because pinned a is skipped even though it is the oldest.
	 */
	@Test
	public void mapEvictsTheLeastRecentlyUsedUnpinnedItem() {
		AudioCacheMap map = new AudioCacheMap(3, null);
		map.setPinned("a", true);
		map.setStatus("b", CacheItem.Status.READY);
		map.setStatus("c", CacheItem.Status.READY);
		map.getItem("b");

		map.setStatus("d", CacheItem.Status.READY);
		assertFalse(map.isCached("c"));
		map.setStatus("e", CacheItem.Status.READY);
		assertFalse(map.isCached("b"));
		assertTrue(map.isCached("a"));
		assertTrue(map.isCached("d"));
		assertTrue(map.isCached("e"));
	}

	/**
	 * mergeFrom copies only the other map's downloaded items. "both" takes the other map's
	 * DOWNLOADED status and path over the local QUEUED entry, the other map's QUEUED item is not
	 * copied, and the local-only "kept" item survives.
	 */
	@Test
	public void mapMergeCopiesOnlyTheOtherMapsDownloads() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus("kept", CacheItem.Status.READY);
		map.setStatus("both", CacheItem.Status.QUEUED);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setPath("both", "/music/both.mp3");
		other.setPinned("both", true);
		other.setStatus("both", CacheItem.Status.DOWNLOADED);
		other.setStatus("queued", CacheItem.Status.QUEUED);

		map.mergeFrom(other);

		assertTrue(map.isDownloaded("both"));
		assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("both").status);
		assertEquals("/music/both.mp3", map.getItemPath("both"));
		assertTrue(map.isCached("kept"));
		assertFalse(map.isCached("queued"));
	}
}
