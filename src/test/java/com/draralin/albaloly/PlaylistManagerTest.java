/*
 * Tests PlaylistManager by calling onHandleIntent directly on the test thread, as its worker
 * thread would, then idling the main looper so its local broadcasts reach one recorder. The
 * current playlist and AudioService.playlist are static and shared between tests, so setUp clears
 * both. The manager's status is read back through getStatus. Saving, loading, expanding,
 * cancelling and the status predicates each have a test, and failure paths are checked through the
 * STATUS extra of their broadcast.
 */
package com.draralin.albaloly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Each action of the playlist manager, handled as its worker thread would. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions are built as prefix plus "action." plus a name, and broadcasts as prefix plus
	 * "broadcast." plus a name.
	 */
	private static final String PREFIX = PlaylistManager.getActionPrefix();
	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Extra keys are this prefix followed by the name, for example EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.exampledev.albaloly.PlaylistManager.extra.";

	private PlaylistManager manager;
	private TestSupport.Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		manager = Robolectric.buildService(PlaylistManager.class).create().get();
		// This is created after TestSupport.setUp so that it registers on the fresh broadcast
		// manager.
		broadcasts = new TestSupport.Broadcasts(PLAYLIST_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_NOT_LOADED, ERROR);
		PlaylistManager.setCurrentPlaylist(null);
		AudioService.playlist = null;
	}

	/**
	 * Every field gets a distinct value, so a round trip through a file or an expansion shows each
	 * one was kept.
	 */
	private static Playlist playlist() {
		Playlist playlist = new Playlist();
		playlist.playlistId = "morning";
		playlist.ownerId = "owner";
		playlist.sourceName = "radio";
		playlist.sourceKey = "station";
		playlist.sourceIndex = 2;
		playlist.tracks.add(new Playlist.Track("first.mp3", "First", "The first track", "audio"));
		return playlist;
	}

	private void handle(String action, Intent extras) {
		// Calling onHandleIntent directly, not through a start command, runs the work
		// synchronously; the idle then delivers the broadcasts it sent.
		manager.onHandleIntent(new Intent(PREFIX + "action." + action).putExtras(extras));
		TestSupport.idle();
	}

	private Intent filename(String filename) {
		return new Intent().putExtra(EXTRA + "FILENAME", filename);
	}

	private PlaylistStatus status() {
		return PlaylistManager.getStatus(manager);
	}

	private void save(Playlist playlist, String filename) {
		PlaylistManager.setCurrentPlaylist(playlist);
		handle("SAVE", filename(filename));
		// Clearing the playlist afterwards means a later load can only get it from the file.
		PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		save(playlist(), "saved.json");

		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals("saved.json", broadcasts.last(PLAYLIST_SAVED).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(manager.getFileStreamPath("saved.json").exists());

		// A blank filename cannot be written, so the status becomes ERROR_SAVING and the error
		// broadcast carries that status name.
		save(playlist(), "");
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals("ERROR_SAVING", broadcasts.last(ERROR).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadMakesTheSavedPlaylistCurrent() {
		save(playlist(), "loaded.json");

		// This goes through the manager's own createLoadIntent, so the action and extras it builds
		// are checked along with the load.
		manager.onHandleIntent(PlaylistManager.createLoadIntent(manager, "loaded.json"));
		TestSupport.idle();

		assertEquals(PlaylistStatus.FRESH, status());
		Playlist current = PlaylistManager.getCurrentPlaylist();
		assertEquals("morning", current.playlistId);
		assertEquals("owner", current.ownerId);
		assertEquals("radio", current.sourceName);
		assertEquals("station", current.sourceKey);
		assertEquals(2, current.sourceIndex);
		assertEquals("The first track", current.tracks.get(0).description);
		// AudioService receives the very same loaded instance, not a copy.
		assertSame(current, AudioService.playlist);
		Intent loaded = broadcasts.last(PLAYLIST_LOADED);
		assertEquals("loaded.json", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("morning", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void loadReportsMissingEmptyAndStaleFiles() {
		// Three failures in turn: an absent file, a blank name, and a file older than the allowed
		// age.
		handle("LOAD", filename("missing.json"));
		assertEquals("NOT_FOUND", broadcasts.last(PLAYLIST_NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

		handle("LOAD", filename(""));
		assertEquals("ERROR_LOADING", broadcasts.last(ERROR).getStringExtra(EXTRA + "STATUS"));

		save(playlist(), "old.json");
		File file = manager.getFileStreamPath("old.json");
		// The file is 25 h old (90,000,000 ms) against a maximum of 24 h (86,400,000 ms), so it is
		// stale. It is not loaded, and the current playlist stays null from setUp.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
		handle("LOAD", filename("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 3600 * 1000L));
		assertEquals("STALE", broadcasts.last(PLAYLIST_NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
		assertEquals(null, PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandAddsTheArraysTracksAndSavesTheResult() {
		Playlist source = playlist();
		PlaylistManager.setCurrentPlaylist(source);
		// Framework string arrays provide resource IDs for parallel lists of files, titles,
		// descriptions and types, which expansion pairs by index.
		String[] files = manager.getResources().getStringArray(android.R.array.emailAddressTypes);
		String[] titles = manager.getResources().getStringArray(android.R.array.phoneTypes);

		handle("EXPAND", filename("expanded.json")
				.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.organizationTypes)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		// Expansion builds a new Playlist that keeps the source's identity fields and holds one
		// track per files entry, so track 1 pairs files[1] with titles[1].
		assertNotSame(source, expanded);
		assertEquals("morning", expanded.playlistId);
		assertEquals("owner", expanded.ownerId);
		assertEquals("radio", expanded.sourceName);
		assertEquals(2, expanded.sourceIndex);
		assertEquals(files.length, expanded.tracks.size());
		assertEquals(files[1], expanded.tracks.get(1).file);
		assertEquals(titles[1], expanded.tracks.get(1).title);
		assertSame(expanded, AudioService.playlist);
		assertEquals("morning", broadcasts.last(PLAYLIST_EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// SAVE_AFTER_EXPANDING adds a save into expanded.json after the expansion.
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals("expanded.json", broadcasts.last(PLAYLIST_SAVED).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void expandWithoutACurrentPlaylistFails() {
		// No current playlist exists here, since setUp cleared it.
		handle("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes));

		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals("ERROR_EXPANDING", broadcasts.last(ERROR).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsLoadAndExpansion() {
		save(playlist(), "cancelled.json");
		// CANCEL arrives through onStartCommand, not the worker, and stops the service at once.
		// The later LOAD and EXPAND on this same instance still see the cancel and end as
		// cancelled.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		assertTrue(shadowOf(manager).isStoppedBySelf());

		handle("LOAD", filename("cancelled.json"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals("CANCELLED_LOADING", broadcasts.last(ERROR).getStringExtra(EXTRA + "STATUS"));

		PlaylistManager.setCurrentPlaylist(playlist());
		handle("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// The cancelled expansion reports the id of the playlist it abandoned.
		assertEquals("morning", broadcasts.last(ERROR).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void statusReadsWhatTheManagerStored() {
		// When nothing has been stored yet, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		// This is the preference file the manager keeps STATUS in, which getStatus and the is*
		// helpers read back. commit writes synchronously, so the next check sees the new value.
		SharedPreferences preferences = manager.getSharedPreferences(
				"com.exampledev.albaloly.Audioplayer_1597785019_ab29a5c6bd.PlaylistManager", Context.MODE_PRIVATE);

		// As the asserts show, EXPANDING counts as loading and saving too, SAVING counts only as
		// saving, and LOADING counts as loading but not saving.
		preferences.edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		assertTrue(PlaylistManager.isExpanding(manager));
		assertTrue(PlaylistManager.isLoading(manager));
		assertTrue(PlaylistManager.isSaving(manager));

		preferences.edit().putString("STATUS", PlaylistStatus.SAVING.name()).commit();
		assertFalse(PlaylistManager.isExpanding(manager));
		assertFalse(PlaylistManager.isLoading(manager));
		assertTrue(PlaylistManager.isSaving(manager));

		preferences.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		assertTrue(PlaylistManager.isLoading(manager));
		assertFalse(PlaylistManager.isSaving(manager));
	}
}
