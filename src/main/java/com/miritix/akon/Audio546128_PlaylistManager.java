package com.miritix.akon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.akon.Playlist.PlaylistBuilder;
import com.miritix.akon.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling the asynchronous loading,
 * expanding and saving of playlists.
 */
public class Audio546128_PlaylistManager extends IntentService
{
	// ================================================================================
	// PRIVATE MEMBERS
	// ================================================================================

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent reads them on the worker thread, so volatile keeps cancellation visible
	 * there.
	 */
	volatile private PlaylistLoader loader;

	volatile private boolean cancelled;

	/**
	 * setStatus mirrors this into shared preferences, which readStatus and the is* helpers read
	 * without a service instance.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Keep track of loadedPlaylist, but still provide a way to get it.
	static private Playlist loadedPlaylist;

	private volatile PlaylistBuilder expander;

	// ================================================================================
	// PRIVATE STATIC CONSTANTS
	// ================================================================================

	static private final String ACTION_PREFIX =
			"com.miritix.akon.Audio546128.PlaylistManager.";

	static private final String EXTRA_PREFIX =
			"com.miritix.akon.PlaylistManager.";

	static private final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	static private final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	static private final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	static private final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	static private final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	static private final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	static private final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	static private final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static private final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static private final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";

	static private final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	static private final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	static private final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	static private final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	static private final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	static private final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	static private final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	static private final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preference file name is the action prefix without its trailing dot.
	 */
	static private final String PREF_FILE_NAME =
			ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1));

	static private final String PREF_KEY_STATUS = "STATUS";

	// ================================================================================
	// CONSTRUCTOR
	// ================================================================================

	/**
	 * An empty constructor that names the worker thread after the service.
	 */
	public Audio546128_PlaylistManager()
	{
		super("Audio546128_PlaylistManager");
	}

	// ================================================================================
	// OVERRIDE METHODS
	// ================================================================================

	/**
	 * Using onCreate to do typical initialization work on creation.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Create an instance of the broadcast manager to return status.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called by the Android system when the service is stopped. Do any clean up
	 * here.
	 */
	@Override
	public void onDestroy()
	{
		/*
		 * If there are any loaders involved in any background processing,
		 * make sure they are immediately cancelled. But don't cancel a
		 * playlist that is being saved.
		 */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			// A playlist being saved is left running so the file is not cut off mid-write.
			loader.state = PlaylistLoader.State.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isStarted() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handle a load, expand or save request delivered in the given Intent,
	 * broadcasting the result through the local broadcast manager.
	 * 
	 * @param workIntent
	 *            The value passed to startService(intent).
	 */
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent != null)
		{
			String action = workIntent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// Get the file name and max age from the Intent object.
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (24 hours) applies only when the extra is absent.
				// createLoadIntent always puts 0, which turns off the age check.
				long maxAgeMillisecs =
						workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Have we been given the name of a valid file?
				if (filename != null && !"".equals(filename))
				{
					// Load the playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					/*
					 * If this service has been cancelled, or if the loading
					 * process has been cancelled in PlaylistLoader, or if
					 * the expansion process has been cancelled in
					 * PlaylistBuilder, bail out.
					 */
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						// Cancellation is checked after loading, because onStartCommand can set
						// these flags while loadPlaylist runs.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					/*
					 * Otherwise, pass the loaded playlist back to the UI (or
					 * whatever is the caller) and exit the method.
					 */
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						if (playlist != null)
						{
							// Broadcast the filename and playlist ID.
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only the filename and ID travel in the Intent. The Playlist object
							// itself is reached through getLoadedPlaylist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast the failure to load, including the status.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				// Otherwise, pass an error message back to the UI and get out.
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// The action may be "expand a playlist."
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get the existing playlist and save its ID.
				Playlist currentPlaylist = loadedPlaylist;
				String playlistId = null;
				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;
				}
				else
				{
					// No playlist has been loaded, so it can't be expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// This broadcast carries neither a filename nor a playlist ID.
					broadcastError(null, null);
					return;
				}

				// Get the expanded playlist.
				Playlist playlist = null;

				// Get the resource IDs as per the Intent constants.
				int filesResId =
						workIntent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
				int titlesResId =
						workIntent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						workIntent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						workIntent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);

				// Get the file name to save to
				String filename =
						workIntent.getStringExtra(EXTRA_FILENAME);

				// Get the boolean for saving after expanding.
				boolean saveAfterExpanding = ((("".equals(filename)) ? false
						: workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

				// If this service has been cancelled, bail out.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					// Get resources object.
					Resources r = getResources();
					if (r != null)
					{
						// Stored in the field so that onStartCommand and onDestroy can cancel a
						// build in progress.
						expander =
							new PlaylistBuilder(currentPlaylist.id,
								currentPlaylist.name);
						if (expander != null)
						{
							// A missing resource ID extra defaults to 0, and getStringArray(0)
							// throws Resources.NotFoundException.
							String[] fileNames =
									r.getStringArray(filesResId);
							String[] titles =
									r.getStringArray(titlesResId);
							String[] descriptions =
									r.getStringArray(descriptionsResId);
							String[] trackTypes =
									r.getStringArray(trackTypesResId);
							// The built playlist keeps the loaded playlist's info, metadata,
							// details and options.
							expander.info = currentPlaylist.info;
							expander.metadata = currentPlaylist.metadata;
							expander.details = currentPlaylist.details;
							expander.options = currentPlaylist.options;
							playlist =
									expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Bail out if cancelled.
				if (expander != null && expander.isCancelled())
				{
					// This also catches a cancel that arrived during build(), after the cancelled
					// check above.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				/*
				 * Pass the expanded playlist back to the UI (or whatever is
				 * the caller) and exit the method.
				 */
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Notify the audio service of the expanded playlist
					AudioService.onPlaylistExpanded(playlist);

					Intent broadcastIntent = new Intent();
					if (playlist != null)
					{
						// Broadcast the playlist ID.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// An empty filename forces saveAfterExpanding to false. A null filename still
					// passes the flag through, and savePlaylist then reports ERROR_SAVING.
					if (saveAfterExpanding)
					{
						// Save the expanded playlist.
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			// Or the action may be "save a playlist."
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this moment, which may be an expanded
				// playlist.
				savePlaylist(loadedPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			}
			// Cancelling is handled in onStartCommand().
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Handle a cancel request immediately by setting the cancel flags and
	 * stopping the service, then call the super-class implementation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still being handled. The cancel intent itself later
		// reaches onHandleIntent and does nothing there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Nothing resets this flag, so later load or expand requests handled by the same
			// instance report cancellation.
			cancelled = true;
			if (loader != null)
			{
				loader.state = PlaylistLoader.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// ================================================================================
	// PACKAGE METHODS
	// ================================================================================

	/**
	 * Build and return an Intent for loading the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio546128_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 skips the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREF_FILE_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return The prefix to all Intent actions broadcast by
	 *         Audio546128_PlaylistManager.
	 */
	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	// ================================================================================
	// PRIVATE METHODS
	// ================================================================================

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Take note of when the playlist is loaded.
				long loadedTimestamp = System.currentTimeMillis();

				// Load the playlist.
				loader.load(this, filename);
				// If cancelled or failed, bail out.
				if (loader.isCancelled() || loader.hasFailed())
				{
					return playlist;
				}

				// Are we loading an outdated file?
				long actualAgeMillisecs = loadedTimestamp - loader.timestamp;
				// A maxAge of 0 or less accepts any age. Otherwise a file timestamp in the future,
				// or one older than the limit, is stale. Example: a 24-hour limit and a
				// 25-hour-old file give STALE and a null playlist.
				if (maxAgeMillisecs > 0 && (actualAgeMillisecs < 0 || actualAgeMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// The status becomes FRESH before AudioService is notified.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Notify the audio service of the loaded playlist.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Have we been given the name of a valid file?
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Signal state of saving
			setStatus(PlaylistStatus.SAVING);
			// Save the specified playlist.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				// SAVED is set only after save returns. An IOException falls through to
				// ERROR_SAVING below.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Set the current status in the shared preferences.
		SharedPreferences prefs =
			getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously on the calling worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at broadcast time, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// ================================================================================
	// ACCESSOR METHODS
	// ================================================================================

	/**
	 * @return The playlist currently loaded by the manager.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
