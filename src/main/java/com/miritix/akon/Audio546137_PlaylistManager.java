package com.miritix.akon;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio546137_PlaylistManager extends IntentService {

	/** Actions handled by this service */
	private static final String ACTION_LOAD = "com.miritix.akon.Audio546137.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.miritix.akon.Audio546137.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.miritix.akon.Audio546137.PlaylistManager.action.SAVE";
	/**
	 * This action is acted on in onStartCommand, not on the worker thread.
	 */
	private static final String ACTION_CANCEL = "com.miritix.akon.Audio546137.PlaylistManager.action.CANCEL";

	/** A broadcast bundle's actions to the rest of the app */
	public static final String BROADCAST_SIGNAL = "com.miritix.akon.Audio546137.PlaylistManager.broadcast.";
	/** The actions that signal a broadcast has occurred */
	public static final String broadcastPlaylistLoaded = BROADCAST_SIGNAL + "PLAYLIST_LOADED";
	public static final String broadcastPlaylistNotLoaded = BROADCAST_SIGNAL + "PLAYLIST_NOT_LOADED";
	public static final String broadcastPlaylistExpanded = BROADCAST_SIGNAL + "PLAYLIST_EXPANDED";
	public static final String broadcastPlaylistSaved = BROADCAST_SIGNAL + "PLAYLIST_SAVED";
	private static final String broadcastError = BROADCAST_SIGNAL + "ERROR";

	/** Keys of the extras in request and broadcast intents */
	private static final String EXTRA_PREFIX = "com.miritix.akon.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/** Accompanying keys in broadcast intents */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** Shared preferences holding the persisted status */
	private static final String PREFERENCES_NAME = "com.miritix.akon.Audio546137.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/** Default maximum age of a loaded playlist: 24 hours */
	public static final long defaultMaxCloudPlaylistAgeMillisecs = 24 * 60 * 60 * 1000;
	
	/** The most recently loaded playlist is held statically
	 * and readable synchronously by all app component instances, and
	 * immediately available until another one is loaded.
	 */
	private static Playlist loadedPlaylist = null;
	
	/** private members */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio546137_PlaylistManager() {
		super("Audio546137_PlaylistManager");
	
	    // This status is per instance; readStatus relies on the persisted copy instead.
	    status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Create an intent that loads the playlist from the given file
	 * without any maximum age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio546137_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 means the loaded playlist is accepted at any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Actions and broadcasts share this prefix. Extra keys use EXTRA_PREFIX, which does not start
	 * with it.
	 */
	public static String getActionPrefix() {
		return "com.miritix.akon.Audio546137.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get a reference to the local broadcast manager
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupt any loading in progress unless saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Load a Playlist from a file, rejecting it if older than the maximum age
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent. newLoadIntent always
				// puts 0, meaning no limit.
				final long maxCloudPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxCloudPlaylistAgeMillisecs);
				Playlist loadedPlaylist = null;
				
				// A file name is required for loading
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					loadedPlaylist = loadPlaylist(filename, maxCloudPlaylistAgeMillisecs);
					
					// If loading was cancelled, notify the app and exit
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (loadedPlaylist != null) {
						// Indicate the playlist was loaded
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(broadcastPlaylistLoaded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Also place a reference to the playlist locally
							// for future loading synchronously.
							loadedPlaylist(loadedPlaylist);
							// Also encapsulate its filename and id in the broadcast
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The status is left as FRESH, as set by loadPlaylist.
						return;
						
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastPlaylistNotLoaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the reason set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING. It is still LOADING when the loader reported failure
						// without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
				
			// Expand Playlist action from a loaded Playlist
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the last loaded Playlist
				Playlist loadedPlaylist = getLoadedPlaylist();

				// Id of the loaded playlist, reported in error broadcasts
				String id = null;
				
				// Try to expand it.
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} else {
					id = loadedPlaylist.id;
					
					// Get the Playlist's track info ids
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,	0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// If the file name for saving is indicated, and it is to be saved after expanding,
					// let the save call below specify that
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Attempt to expand the loaded Playlist
					Playlist expandedPlaylist = null;
					// This catches a cancel that arrived before expansion began, so no builder is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
						
					} else {
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						
						if (loadedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
								if (expander != null) {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									
									// These fields are copied from the loaded playlist, so only
									// the tracks come from the resource arrays.
									expander.info = loadedPlaylist.info;
									expander.metadata = loadedPlaylist.metadata;
									expander.details = loadedPlaylist.details;
									expander.options = loadedPlaylist.options;
									expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					
					// If expanding was cancelled or failed, notify the app
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Indicate the playlist was expanded and place a reference
						// to it locally, and in the broadcast by its new id.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(broadcastPlaylistExpanded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Place a reference to the playlist for future
							// loading synchronously.
							loadedPlaylist(expandedPlaylist);
							// Also encapsulate its id in the broadcast
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Optionally attempt to save the Playlist to the file
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
				}
				
			// Save the Playlist action to a file
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Attempt to save the last loaded Playlist to the file with the specified name
				// from the external intent. If successful, it broadcasts its saving.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				
			// Cancelling is handled in onStartCommand
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Reads only the persisted status, so it works from any component without a running service.
	 * The value is whatever setStatus last wrote, even from an earlier service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// This intentionally does not depend on an instance of the manager.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get the app shared preferences
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(Audio546137_PlaylistManager.PREFERENCE_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(Audio546137_PlaylistManager.PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void setStatus(final PlaylistStatus st) {
		// Remember the version local to this instance
		status = st;
		
		// Persistently store status too
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Audio546137_PlaylistManager.PREFERENCE_STATUS, st.name());
				// commit() writes synchronously, so a readStatus call from any component sees the
				// new status before the broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Load a playlist from a file.
	 * 
	 * Clients of this routine will need to track the status to find out
	 * if it has been loaded.
	 * 
	 * @param	filename	the file to load from
	 * @param	maxCloudPlaylistAgeMillisecs	maximum age of the loaded playlist, 0 or less for no limit
	 * 
	 * @return	the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxCloudPlaylistAgeMillisecs) {
		Playlist playlist = null;
		
		// This instance keeps the loader so that it can be cancelled
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Remember when loading started to compute the playlist's age
				final long startTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Check immediately if the loading was canceled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// A start of 1,000,000 and a timestamp of 900,000 give an age of 100,000 ms. A
				// negative age (a timestamp later than the start) also counts as stale, but only
				// when a limit is set.
				final long ageMillisecs = startTime - loader.timestamp;
				// If the loaded playlist is too old, discard it
				if (maxCloudPlaylistAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxCloudPlaylistAgeMillisecs)) {
					// Indicate couldn't load since it is not fresh
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Signal the audio service so it can
					// accept the loaded playlist
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (final FileNotFoundException fnfe) {
				// The file has not been saved or was deleted
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Playlist must be loaded and file must be indicated for saving
		if (playlistToSave == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		// Otherwise write playlist as a file
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Associate the playlist to save with the loader object
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
				return;
			
			// Attempt to save the Playlist to the file with the specified name.
			// If successful, it broadcasts its saving.
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
           	 	broadcastIntent.setAction(broadcastPlaylistSaved);
           	 	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
           	 	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
			
			} catch (final IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		// Reached only on failure paths; a successful save returns before this line.
		broadcastError(filename, null);
	}

	private void	broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastError);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the current status so they can tell a cancel from an error and which stage
		// it hit.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Add the file name and playlist id if they are present
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Each time a Playlist is loaded or completes expansion, encapsulate it
	 * in a local reference for synchronous loading
	 */
	static void loadedPlaylist(final Playlist playlist) {
		// This is a static field, so it is shared by all components in the process and is empty
		// again in a new process.
		loadedPlaylist = playlist;
	}
	
	/**
	 * Retrieve the currently assigned Playlist
	 * synchronously, which may be null.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Runs on the main thread, while onHandleIntent works through queued intents on the worker
	 * thread. That lets a cancel reach the volatile flags of a load or expansion already in
	 * progress. The cancel intent is still passed to the base class, which queues it, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Make sure to cancel
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Ask playlist loader and expander to give up if they were running
			// and start base class
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
