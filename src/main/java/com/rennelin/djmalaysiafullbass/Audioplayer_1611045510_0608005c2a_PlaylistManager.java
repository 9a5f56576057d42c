package com.rennelin.djmalaysiafullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//======================================================================================================================
/**
 *
 * Service to load, expand and save playlists.
 *
 **/
public class Audioplayer_1611045510_0608005c2a_PlaylistManager extends IntentService {

	// Actions that addressed this service
	public static String
			ACTION_LOAD = "com.example.djmalaysiafullbass.Audioplayer_1611045510_0608005c2a.PlaylistManager.action.LOAD",
			ACTION_EXPAND = "com.example.djmalaysiafullbass.Audioplayer_1611045510_0608005c2a.PlaylistManager.action.EXPAND",
			ACTION_SAVE = "com.example.djmalaysiafullbass.Audioplayer_1611045510_0608005c2a.PlaylistManager.action.SAVE",
			ACTION_CANCEL = "com.example.djmalaysiafullbass.Audioplayer_1611045510_0608005c2a.PlaylistManager.action.CANCEL";

	// Actions that this service broadcasts
	public static String
			BROADCAST_ERROR = "com.example.djmalaysiafullbass.Audioplayer_1611045510_0608005c2a.PlaylistManager.broadcast.ERROR",
			BROADCAST_PLAYLIST_LOADED = "com.example.djmalaysiafullbass.Audioplayer_1611045510_0608005c2a.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.example.djmalaysiafullbass.Audioplayer_1611045510_0608005c2a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = "com.example.djmalaysiafullbass.Audioplayer_1611045510_0608005c2a.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = "com.example.djmalaysiafullbass.Audioplayer_1611045510_0608005c2a.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Extras to be used in addressing intents for this service
	public static String
			EXTRA_FILENAME = "com.example.djmalaysiafullbass.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.example.djmalaysiafullbass.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_SAVE_AFTER_EXPANDING = "com.example.djmalaysiafullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_FILES_RES_ID = "com.example.djmalaysiafullbass.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.example.djmalaysiafullbass.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.example.djmalaysiafullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.example.djmalaysiafullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_PLAYLIST_ID = "com.example.djmalaysiafullbass.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "com.example.djmalaysiafullbass.PlaylistManager.extra.STATUS";

	// Default value for maximum allowed age of cached playlist
	private static long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 24 hours, expressed in milliseconds

	// Preferences filename
	private static String PREFERENCES_FILENAME = "com.example.djmalaysiafullbass.Audioplayer_1611045510_0608005c2a.PlaylistManager";

	// Key used in preferences file
	private static String PREFERENCE_KEY_STATUS = "STATUS";

	// The playlist currently loaded
	private static Playlist currentPlaylist = null;

	// Status of the current operation in process
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// If true, the cancellation of the loading/expansion/saving process has been requested
	private volatile boolean cancelRequested;

	// The object that is currently loading or saving the playlist
	private volatile Playlist.FileStorage loader;

	// The object that is currently expanding the playlist
	private volatile Playlist.Expander expander;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Create an intent to load a playlist.
	 *
	 * @param context        The context to use to setup the object receiving the intent.
	 * @param filename       The filename to load the playlist from.
	 * @return               The intent to be sent to this service.
	 *
	 **/
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611045510_0608005c2a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means no age limit. The 24-hour default applies only when this extra is absent, and
		// this intent always sets it.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Load a Playlist from a file.
	 *
	 * @param playlistFilename  The filename to load the playlist from.
	 * @param maxAge            The maximum allowed age of the saved playlist, or 0 for no limit.
	 * @return                  The Playlist that has been loaded, or null if not possible.
	 *
	 **/
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {

		// Create a new file storage
		loader = new Playlist.FileStorage();
		if (loader == null) {
			return null;
		}
		
		Playlist playlist = null;

		// Load the content of the playlist from a file
		try {
            // The clock is read before load(), so age is measured from the start of the read, not
            // from its end.
            long now = System.currentTimeMillis();
			loader.load(this, playlistFilename);
			// If playlist was correctly loaded
			if (!loader.isCancelled() && loader.state != Playlist.FileStorage.State.CANCELLED) {
                long age = now - loader.timestamp;
                // A limit applies only when maxAge > 0, and a timestamp in the future (negative
                // age) also counts as stale. Example: maxAge 86,400,000 (24 h) and a file saved 25
                // h ago gives age 90,000,000, so STALE and null.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
					// Build the Playlist object from the loaded data
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					// Cache the album covers
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Read the playlist status from preferences
	 *
	 * @param contextWrapper The context for preferences
	 * @return               The playlist status currently stored
	 *
	 **/
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_KEY_STATUS)) {
			String statusString = preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not an enum constant
			// name, so renaming a PlaylistStatus constant breaks reading older stored values.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Return the action prefix for this service
	 *
	 * @return The prefix to the actions used by this service
	 *
	 **/
	public static String getActionPrefix() {
		// Only the ACTION_ and BROADCAST_ strings start with this prefix; the EXTRA_ keys do not.
		return "com.example.djmalaysiafullbass.Audioplayer_1611045510_0608005c2a.PlaylistManager.";
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Set the playlist currently loaded
	 *
	 * @param playlist The new playlist
	 *
	 **/
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so it is shared with all callers and outlives any single service
		// instance in the process.
		currentPlaylist = playlist;
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Save a Playlist to a file.
	 *
	 * @param playlist          Reference to the playlist to be saved
	 * @param playlistFilename  The filename to save the playlist to.
	 *
	 **/
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		// A null filename is left out of the error broadcast; an empty one is sent as is.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy does not flag the loader for cancellation, so a
		// save in progress is not stopped by the service being destroyed.
		setStatus(PlaylistStatus.SAVING);
		
		// Create a new file storage
		loader = new Playlist.FileStorage(playlist);
		if (loader == null) {
			return;
		}

		// Save the Playlist to a file
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Set the status of the playlist saving/loading/expanding process:
	 * - to status member
	 * - to preferences
	 *
	 * @param newStatus New status of the playlist saving/loading/expanding process
	 *
	 **/
	private void setStatus(PlaylistStatus newStatus) {
		// Update status 
		status = newStatus;
		saveStatus(PREFERENCE_KEY_STATUS, newStatus);
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Broadcast a notification that a playlist has been saved.
	 *
	 **/
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Save the current status of playlist loading/saving/expanding process to preferences.
	 *
	 * @param key    The key in the preferences file
	 * @param value  The value to be stored associated with the given key
	 *
	 **/
	private void saveStatus(String key, PlaylistStatus value) {

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus() called from other components sees
				// the new status as soon as setStatus returns. This runs on the worker thread.
				editor.commit();
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Broadcast a generic error notification
	 *
	 **/
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status at the moment of sending, so setStatus must always come
		// before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Return the object that is currently loaded.
	 *
	 * @return The currently loaded playlist.
	 *
	 **/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Tell if the PlaylistManager is currently expanding a playlist.
	 *
	 * @param contextWrapper Context used to read the playlist status
	 * @return               True if the PlaylistManager is currently expanding a playlist
	 *
	 **/
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These checks read the stored status rather than the field, so they work without a
		// service instance. The value is whatever the last setStatus wrote, even from a process
		// that has since ended.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Tell if the PlaylistManager is currently loading or expanding a playlist.
	 *
	 * @param contextWrapper Context used to read the playlist status
	 * @return               True if the PlaylistManager is currently loading or expanding a playlist
	 *
	 **/
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Tell if the PlaylistManager is currently saving or expanding a playlist.
	 *
	 * @param contextWrapper Context used to read the playlist status
	 * @return               True if the PlaylistManager is currently saving or expanding a playlist
	 *
	 **/
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Playlist Manager constructor.
	 *
	 **/
	public Audioplayer_1611045510_0608005c2a_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1611045510_0608005c2a_PlaylistManager");
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Method executed when the service is created.
	 *
	 **/
	@Override
	public void onCreate() {
		// Call the base class creation method
		super.onCreate();
		// Obtain the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Method executed when the service ends.
	 *
	 **/
	@Override
	public void onDestroy() {

		// If the load action is enqueued or running
		if (status != PlaylistStatus.SAVING && loader != null &&
		    (loader.state == Playlist.FileStorage.State.PENDING || loader.state == Playlist.FileStorage.State.RUNNING)) {
			// Request loading cancellation
			loader.state = Playlist.FileStorage.State.CANCEL_REQUESTED;
		}
		
		// If the expand action is started or enqueued
		if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
			// Request expander cancellation
			expander.cancel();
		}

		// Call the base class destroy method
		super.onDestroy();
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Method executed when an intent is sent to this service.
	 *
     * @see android.app.IntentService#onHandleIntent(Intent)
	 *
     * @param intent The value passed to {@link #startService(Intent)}.
	 *
	 **/
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// If the action was requested to load a playlist
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so an empty filename moves LOADING
			// to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			// Get the playlist filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Get the maximum age of the loaded playlist
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // Check the validity of the filename
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Load a playlist from a file
			Playlist playlist = loadPlaylist(filename, maxAge);
			// The cancel flag is checked after loading, so a playlist read in full is still
			// dropped if a cancel came in meanwhile. cancelRequested is never reset, so once set,
			// every later load or expand that this instance handles ends as cancelled.
			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Broadcast a notification about the outcome
			if (playlist != null) {
				broadcastLoadedPlaylist(playlist, filename);
			} else {
				// The status (STALE, NOT_FOUND or ERROR_LOADING) is sent so receivers can tell why
				// no playlist came back.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
			return;
		}

		// If the action was requested to expand a playlist
		if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the current playlist, so a load must have succeeded first.
			Playlist playlist = getCurrentPlaylist();
			// Without a loaded playlist there is nothing to expand
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			
			// Get the resource ids 
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// Each id defaults to 0, which is never a valid resource, so getStringArray throws
			// unless all four ids are supplied.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Get the playlist filename, if any
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the expanded playlist must be saved
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// If cancellation of the process was requested
			if (cancelRequested) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Else, if the current playlist is loaded
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Create a new track expander
					expander = new Playlist.Expander(playlist.id, playlist.name);
					// If track expander has been created
					if (expander != null) {
					    // Get playlist data given their resource Ids
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Set the current loaded album cover and track cover
						expander.albumCover = playlist.albumCover;
						expander.defaultAlbumCover = playlist.defaultAlbumCover;
						expander.trackCover = playlist.trackCover;
						expander.defaultTrackCover = playlist.defaultTrackCover;
						// Expand and load the new playlist
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}

			// A cancel during expand() discards the result, even though the expansion finished.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				// EXPANDED is stored first. A requested save then moves the stored status on to
				// SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// Cache the album covers
				AudioService.onPlaylistExpanded(playlist);
				// Broadcast a notification about the outcome
				if (playlist != null) {
					// This makes the expanded playlist current. The save below uses the same local
					// reference.
					broadcastExpandedPlaylist(playlist);
				}
				// Save the expanded playlist (if requested)
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			// Else, an error occurred while expanding the playlist
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
			return;
		}

		// If the action was requested to save the current playlist
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}

        if (ACTION_CANCEL.equals(action)) {
			// Cancellation requests are handled in onStartCommand()
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Handle cancellation requests as soon as they arrive, before passing the intent to the base class.
	 *
     * @see android.app.IntentService#onStartCommand(Intent intent, int flags, int startId)
	 *
	 * @param intent The Intent supplied to {@link #startService}, as given.
	 *               This may be null if the service is being restarted after
	 *               its process has gone away.
	 * @param flags  Additional data about this start request.
	 * @param startId A unique integer representing this specific request to
	 * 				  start.  Use with {@link #stopSelfResult(int)}.
	 *
     * @return The value to be returned by the onStartCommand() method of the base class (IntentService).
	 *
	 **/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// Cancels are handled here, on arrival, because IntentService runs queued intents one
			// by one on its worker thread. A cancel waiting in the queue would reach
			// onHandleIntent only after the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					// This flags whichever load or save the current loader is running. The fields
					// are volatile so the worker thread sees the change.
					loader.state = Playlist.FileStorage.State.CANCEL_REQUESTED;
				}

				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed to the base class; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Broadcast a notification about the load of a new playlist.
	 *
	 * @param playlist  The newly loaded playlist
	 * @param filename  The filename used to load the playlist
	 *
	 **/
	private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
        // Broadcast the updated track list
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast, so receivers that call
        // getCurrentPlaylist() get this one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

	//------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Broadcast a notification about the expansion of the playlist currently loaded.
	 *
	 * @param playlist  The newly loaded playlist
	 *
	 **/
	private void broadcastExpandedPlaylist(Playlist playlist) {
		// Broadcast the loaded playlist
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is set as current before sending, as in broadcastLoadedPlaylist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
}
//**********************************************************************************************************************
