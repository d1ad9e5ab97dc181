/*
 * Holds a playlist's fields and tracks and converts them to and from JSON. PlaylistStore reads a
 * private file into a JSON object, which the Playlist(store, context) constructor turns into
 * fields, and it writes toJson's output back. The store's volatile loadState is the flag another
 * thread sets to cancel. PlaylistExpander collects tracks from parallel arrays and builds a new
 * Playlist from them plus its source fields.
 */
package com.draralin.albaloly;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, owner, source and tracks. PlaylistStore keeps it in an app-private JSON file;
 * PlaylistExpander builds one with tracks from string arrays.
 */
public class Playlist
{
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		public Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String playlistId;
	public String ownerId;
	public String sourceName;
	public String sourceKey;
	public int sourceIndex;
	public final List<Track> tracks = new ArrayList<>();

	public Playlist() {
	}

	/** The playlist that the store has loaded. */
	public Playlist(PlaylistStore store, Context context) {
		// Reads the JSON the store last loaded; missing string fields become null and a missing
		// sourceIndex becomes 0.
		JSONObject json = store.json;
		playlistId = json.optString("playlistId", null);
		ownerId = json.optString("ownerId", null);
		sourceName = json.optString("sourceName", null);
		sourceKey = json.optString("sourceKey", null);
		sourceIndex = json.optInt("sourceIndex");
		JSONArray array = json.optJSONArray("tracks");
		// A missing tracks array gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject track = array.optJSONObject(i);
			tracks.add(new Track(track.optString("file", null), track.optString("title", null),
					track.optString("description", null), track.optString("trackType", null)));
		}
	}

	/**
	 * JSONObject.put drops null fields, and the constructor reads absent ones back as null, so a
	 * round trip keeps them null.
	 */
	JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Track track : tracks) {
			array.put(new JSONObject()
					.put("file", track.file)
					.put("title", track.title)
					.put("description", track.description)
					.put("trackType", track.trackType));
		}
		return new JSONObject()
				.put("playlistId", playlistId)
				.put("ownerId", ownerId)
				.put("sourceName", sourceName)
				.put("sourceKey", sourceKey)
				.put("sourceIndex", sourceIndex)
				.put("tracks", array);
	}

	/**
	 * Loads a playlist from, or saves one to, the app's private file of a name. Setting loadState
	 * to CANCELLED from another thread stops a load or save under way.
	 */
	public static class PlaylistStore {
		public enum LoadState { LOADING, LOADED, SAVING, CANCELLED }

		public volatile LoadState loadState;
		public long lastModified;
		private final Playlist playlist;
		private JSONObject json;

		/**
		 * PlaylistManager uses this form to load and the form taking a playlist to save.
		 */
		public PlaylistStore() {
			this(null);
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isBusy() {
			return loadState == LoadState.LOADING || loadState == LoadState.SAVING;
		}

		/** FileNotFoundException when there is no such file, IOException when it is unreadable. */
		public void load(Context context, String filename) throws IOException {
			loadState = LoadState.LOADING;
			try {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try (InputStream in = context.openFileInput(filename)) {
					byte[] buffer = new byte[8192];
					// loadState is checked again before each read, so a cancel stops within one
					// 8192-byte buffer. The load then returns normally, json and lastModified keep
					// their old values, and the state stays CANCELLED.
					for (int count; loadState == LoadState.LOADING && (count = in.read(buffer)) != -1; ) {
						text.write(buffer, 0, count);
					}
				}
				if (loadState == LoadState.LOADING) {
					json = new JSONObject(text.toString("UTF-8"));
					// The file's modification time in milliseconds, later compared with the
					// current time to judge staleness.
					lastModified = context.getFileStreamPath(filename).lastModified();
					loadState = LoadState.LOADED;
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				// A load that failed leaves nothing loaded and nothing busy.
				if (loadState == LoadState.LOADING) loadState = null;
			}
		}

		public void save(Context context, String filename) throws IOException {
			loadState = LoadState.SAVING;
			try {
				// The data is built before the file is opened, so a cancel seen at this point
				// throws before the old file is touched.
				byte[] data = playlist.toJson().toString().getBytes("UTF-8");
				if (loadState != LoadState.SAVING) throw new IOException("Saving " + filename + " was cancelled");
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(data);
				}
				// A finished save leaves the store LOADED, so isBusy becomes false.
				loadState = LoadState.LOADED;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				if (loadState == LoadState.SAVING) loadState = null;
			}
		}
	}

	/**
	 * Builds a playlist with the given id and owner, the source fields set on it, and a track for
	 * each file. cancel() stops it, after which isFinished() is true.
	 */
	public static class PlaylistExpander {
		public enum ExpandState { EXPANDING, SAVING, BUILT, FINISHED }

		public volatile ExpandState state = ExpandState.EXPANDING;
		public String ownerId;
		public String sourceName;
		public String sourceKey;
		public int sourceIndex;
		private final String playlistId;
		private final List<Track> tracks = new ArrayList<>();

		public PlaylistExpander(String playlistId, String ownerId) {
			this.playlistId = playlistId;
			this.ownerId = ownerId;
		}

		/** A track for each entry of files, with the other arrays' entries at the same index. */
		public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// files sets the count: with three files and two titles, the third track's title is
			// null. A cancel stops further tracks from being added.
			for (int i = 0; i < files.length && !isFinished(); i++) {
				tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
			}
			return this;
		}

		private static String entry(String[] array, int index) {
			return array != null && index < array.length ? array[index] : null;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.ownerId = ownerId;
			playlist.sourceName = sourceName;
			playlist.sourceKey = sourceKey;
			playlist.sourceIndex = sourceIndex;
			// The tracks are copied into the playlist's own list, so build can be called again;
			// the Track objects are shared, but their fields are final.
			playlist.tracks.addAll(tracks);
			// A cancelled expander stays FINISHED, although build still returns a playlist.
			if (state == ExpandState.EXPANDING) state = ExpandState.BUILT;
			return playlist;
		}

		public void cancel() {
			state = ExpandState.FINISHED;
		}

		public boolean isFinished() {
			return state == ExpandState.FINISHED;
		}
	}
}
