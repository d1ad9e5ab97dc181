/*
 * Runs playlist requests one at a time on the IntentService worker thread. A load reads a JSON
 * file through a new PlaylistStore, rejects it when stale, and makes it the static current
 * playlist. An expand builds a new playlist from the current one's source fields and four
 * string-array resources, and may save it; a save writes the current playlist. Each step records a
 * PlaylistStatus in an instance field, which broadcasts carry, and in shared preferences, which
 * the static is* checks read. A cancel is handled on the main thread in onStartCommand, which
 * flags the running store or expander and stops the service.
 */
package com.draralin.albaloly;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that manages the loading of playlists,
 * expanding them with tracks from resource arrays, and saving the resulting playlists
 * for later re-use. As this uses an IntentService, successive actions are queued to be
 * executed in the worker thread (one after the other completes).
 * <p>
 * The service broadcasts the following events on the local broadcast manager:
 * <ul>
 * <li>PLAYLIST_LOADED: when a playlist has been successfully loaded from a file
 * <li>PLAYLIST_SAVED: when a playlist has been successfully saved to a file
 * <li>PLAYLIST_EXPANDED: when a playlist has been successfully expanded from resources
 * <li>PLAYLIST_NOT_LOADED: when a playlist can't be loaded
 * <li>ERROR: when an action fails or is cancelled
 * </ul>
 *
 * The following actions can be performed with the service through its associated intent:
 * <ul>
 * <li>LOAD: load a playlist with the specified filename
 * <li>SAVE: save the current playlist to the specified filename
 * <li>EXPAND: add the tracks from the given resource arrays to the current playlist.
 * Optionally, save the new playlist if desired
 * <li>CANCEL: cancel the running action and stop the service
 * </ul>
 * @see #onHandleIntent
 */
public class PlaylistManager extends IntentService {
    /**
     * The action, broadcast and preferences names all derive from these prefixes; changing one
     * breaks senders, receivers or a status already stored under the old name.
     */
    private static final String ACTION_PREFIX = "com.exampledev.albaloly.Audioplayer_1597785019_ab29a5c6bd.PlaylistManager.";
    /**
     * Broadcast actions extend the action prefix, so they share one namespace with the request
     * actions.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extras use their own prefix, not the action prefix; senders and receivers must build extra
     * names from this one.
     */
    private static final String EXTRA_PREFIX = "com.exampledev.albaloly.PlaylistManager.extra.";
    /**
     * The shared preferences file that holds the single key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.exampledev.albaloly.Audioplayer_1597785019_ab29a5c6bd.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus constant name, which receivers can turn back into the constant with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * The four resource id extras name string arrays read with getStringArray; they hold ints and
     * read as 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A boolean extra that defaults to false, so an expansion is saved only when asked.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms is 24 hours. It applies only when the intent has no max-age extra, as
     * createLoadIntent always sets one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * An {@link Playlist} instance containing the currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The store used to load and save playlist files.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * An {@link Playlist.PlaylistExpander} instance to add tracks from resource arrays to the current playlist.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * A flag indicating whether a cancel request has been received
     */
    private volatile boolean cancelled;

    /**
     * A local broadcast manager instance for dispatching messages to listeners
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last setStatus call for this instance. The static isLoading/isSaving/isExpanding
     * read the shared preferences instead, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * Only builds the intent; the caller passes it to startService, and nothing is started here.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, c, PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check
        // requires a positive limit.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Loads the specified playlist through a new {@link Playlist.PlaylistStore}, which
     * becomes the current one. Returns null if the playlist is stale or couldn't be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	// Stays null unless the file loads, is fresh enough and is built into a Playlist.
    	Playlist playlist = null;
        // The new store replaces the field before loading, so a cancel arriving through
        // onStartCommand flags this load rather than an older store.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            PlaylistStatus s = null;
            try {
                // The time is taken before the load, so age is measured from when the request
                // started. For example, with a limit of 86,400,000 ms and a file changed 25 h
                // earlier, the age is 90,000,000 ms and the playlist is STALE.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A normal return leaves the store LOADED or CANCELLED. A cancelled load falls
                // through with a null playlist and no status change here; onHandleIntent then
                // decides what to report.
                if (!playlistStore.isBusy())
                {
                	if (playlistStore.loadState != Playlist.PlaylistStore.LoadState.LOADED) {
                		playlist = null;
                	} else {
	                    // An age equal to the limit still counts as fresh; only a larger age is
	                    // stale.
	                    long age = now - playlistStore.lastModified;
	                    // A negative age means the stored modification time lies after now; that
	                    // is also treated as stale.
	                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
	                        s = PlaylistStatus.STALE;
	                    } else {
	                        playlist = new Playlist(playlistStore, this);
	                        
	                        // FRESH is set and AudioService is notified here, before
	                        // onHandleIntent checks for cancellation. A cancelled load can
	                        // therefore still reach AudioService before its status becomes
	                        // CANCELLED_LOADING.
	                        setStatus(PlaylistStatus.FRESH);
	                        
	                        AudioService.notifyPlaylistLoaded(playlist);
	                    }
                	}
                }
            } catch (FileNotFoundException e) {
                // NOT_FOUND and ERROR_LOADING both return null; only the IOException is logged.
                s = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                s = PlaylistStatus.ERROR_LOADING;
            }
            // A stale or failed load leaves its reason in the status, which the NOT_LOADED
            // broadcast then carries.
            if (s != null) {
                setStatus(s);
            }
        }
        return playlist;
    }
    
    /**
     * Needs only a ContextWrapper, so any activity or service of the app can call it. With no
     * stored value it returns UNKNOWN. Otherwise it returns whatever the last setStatus of any
     * instance wrote, even if that service has since stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (preferences != null)
    	{
    		if (preferences.contains("STATUS"))
    		{
    			String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			// valueOf throws IllegalArgumentException if the stored string is not a current
    			// constant name. Renaming a PlaylistStatus constant therefore breaks reading a
    			// previously stored value.
    			status = PlaylistStatus.valueOf(statusStr);
    		}
    	}
    	return status;
    }
    
    /**
     * Called to check if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
    	// Only EXPANDING counts; LOADING and SAVING both give false.
    	PlaylistStatus status = getStatus(wrapper);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Called to check if a playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
    	PlaylistStatus status = getStatus(wrapper);
    	// EXPANDING counts here and in isSaving, so both report true during an expansion.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Called to check if the current playlist is being saved or expanded.
     */
    static boolean isSaving(ContextWrapper wrapper)
    {
    	PlaylistStatus status = getStatus(wrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Lets other classes build or filter action names with the same prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
	static void setCurrentPlaylist(Playlist playlist) {
		// Shared by every instance through a static field; onHandleIntent replaces it on the
		// worker thread after a load or an expansion.
		currentPlaylist = playlist;
	}
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// onCreate runs before any onStartCommand or onHandleIntent, so broadcastManager is ready
    	// for every request.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A store is not flagged while the service status is SAVING. The expander is cancelled
    	// whether it is expanding or saving.
    	if (status != PlaylistStatus.SAVING && playlistStore != null) {
    		// Only a store still loading or saving is flagged CANCELLED; one already LOADED, or
    		// reset to null after a failure, is left as it is.
    		boolean busy = playlistStore.loadState == Playlist.PlaylistStore.LoadState.LOADING;
    		busy |= playlistStore.loadState == Playlist.PlaylistStore.LoadState.SAVING;
    		if (busy) {
    			playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		// onDestroy also runs when the queue empties and the service stops itself. By then the
    		// store and the expander have normally left their busy states, so nothing is
    		// cancelled.
    		boolean expanding = expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING;
    		expanding |= expander.state == Playlist.PlaylistExpander.ExpandState.SAVING;
    		if (expanding) {
    			expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     *
     * @see #ACTION_LOAD
     * @see #ACTION_SAVE
     * @see #ACTION_EXPAND
     * @see #ACTION_CANCEL
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent != null) {
        	// handle pending intent(s) from queue
        	String action = intent.getAction();
             
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are checked, so readers of isLoading see it
                // for the whole request, including the empty-filename error.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sends 0, which turns the age check off; an intent built
                // elsewhere without the extra gets the 24-hour default.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename skips loading: the status becomes ERROR_LOADING, and
                // the ERROR broadcast carries the filename extra only when the filename is
                // non-null.
                if (filename != null && !"".equals(filename)) {
                	// load from file to create the playlist
                	Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is neither published nor made current.
                    if (cancelled || (playlistStore != null && playlistStore.isBusy()) || (expander != null && expander.isFinished())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist already get the new one.
                            currentPlaylist = playlist;
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            // The id comes from the file and is null when the file has none.
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(bintent);
                        }
                    } else {
                    	// Reached with STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist. A
                    	// store cancelled without the cancel flag also ends up here, with LOADING
                    	// still stored.
                    	Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND.
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bintent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored before anything else, so isLoading and isSaving report true for the whole
                // request.
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once here. Its id is kept for error broadcasts,
                // even though the static may be replaced later in this branch.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                // Without a current playlist, nothing is read: the status becomes ERROR_EXPANDING,
                // and the ERROR broadcast carries neither a filename nor a playlist id.
                if (sourcePlaylist != null) {
                	String playlistId = sourcePlaylist.playlistId;
                	// All four resource ids must be set. 0 is never a valid resource id, and
                	// getStringArray throws Resources.NotFoundException for it.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expansion has already been broadcast.
                    boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // expand the currently loaded playlist with the tracks from the resource arrays
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // we've been cancelled, so broadcast the error
                        broadcastError(null, sourcePlaylist.playlistId);
                        return;
                    } else if (sourcePlaylist != null) {
                    	Resources resources = getResources();
						if (resources != null)
						{
	                        // The expander replaces the field before it is filled, so a cancel
	                        // from onStartCommand stops withTracks between tracks. It takes the
	                        // source's id and owner, so the expanded playlist keeps the same id.
	                        expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.ownerId);
	                        if (expander != null) {
	                        	String[] filesArray = resources.getStringArray(filesResId);
	                        	String[] titlesArray = resources.getStringArray(titlesResId);
	                        	String[] descriptionsArray = resources.getStringArray(descriptionsResId);
	                        	String[] trackTypesArray = resources.getStringArray(trackTypesResId);
	                        	expander.sourceName = sourcePlaylist.sourceName;
	                        	expander.ownerId = sourcePlaylist.ownerId;
	                        	expander.sourceKey = sourcePlaylist.sourceKey;
	                        	expander.sourceIndex = sourcePlaylist.sourceIndex;
		                        // The built playlist holds only the tracks from the resource
		                        // arrays; the source playlist's own tracks are not carried over.
		                        playlist = expander.withTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
	                        }
						}
                    }
                    // A finished expander at this point is treated as cancelled. This takes
                    // precedence over any playlist that build returned.
                    if (expander != null && expander.isFinished()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // the expander has been cancelled, so broadcast and stop execution
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService gets the playlist before currentPlaylist is replaced and
                        // before the EXPANDED broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.notifyPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(bintent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored at once; savePlaylist stores it again when it actually writes.
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or an empty filename, savePlaylist reports ERROR_SAVING
                // and broadcasts an error.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the new or updated playlist
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// nothing to do...
            }
        }
    }

    /**
     * Saves the specified playlist to the given filename.
     * @param playlist The {@link Playlist} instance to save.
     * @param filename The name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null and empty filenames are both refused. A filename of "" gives ERROR_SAVING and an
        // ERROR broadcast carrying "" as the filename, while null gives the same broadcast without
        // the filename extra.
        boolean savingPlaylist = playlist != null && filename != null && !"".equals(filename);
        if (savingPlaylist) {
            // Save the new or updated playlist
            setStatus(PlaylistStatus.SAVING);

            // The new store replaces the field so that a cancel or onDestroy acts on the save in
            // progress.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                // A cancel that lands before the file is opened makes save throw; the IOException
                // is logged and the request ends as ERROR_SAVING.
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // it.
                broadcastPlaylistSaved(filename);
                // Success returns early. Every other path, including an IOException, falls through
                // to the error status and broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Sets the status of the service and stores it in the shared preferences.
     * The stored status can then be read using {@link #getStatus(ContextWrapper)}.
     * @param status The new status of the service.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read the
        // field, not the preferences.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bintent = new Intent();
        bintent.setAction(BROADCAST_PLAYLIST_SAVED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bintent);
    }
    
    private void saveStatus(String key, PlaylistStatus value)
    {
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (preferences != null)
    	{
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null)
    		{
    			// The enum's name is stored, and getStatus turns it back into the constant with
    			// valueOf.
    			editor.putString(key, value.name());
    			// commit writes synchronously, so a getStatus call made right after setStatus
    			// returns already sees the new value.
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent bintent = new Intent();
        bintent.setAction(BROADCAST_ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent as the error reason, so callers must call setStatus before
        // broadcastError.
        bintent.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when non-null, so receivers must handle either one being
        // missing.
        if (filename != null) {
            bintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bintent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Any other action is only queued by super; its work starts later on the worker
            // thread.
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. A cancel
            // therefore takes effect while the worker is still busy instead of waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
            	// response to cancellation request
                cancelled = true;
                // Flags whatever store or expander the worker holds at this moment; when neither
                // exists, only the cancelled flag is set.
                if (playlistStore != null) playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service ends the IntentService worker looper, so requests still
                // queued are dropped. The cancel intent passed to super below is ignored by
                // onHandleIntent.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent and returns IntentService's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
