/*
 * Handles playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a saved playlist through a
 * PlaylistLoader and accepts it only if it is fresh enough. EXPAND builds a new playlist from the
 * current one plus tracks read from string-array resources. SAVE writes the current playlist to a
 * private file. The static currentPlaylist is read by expand and save and replaced by a successful
 * load or expand. Each status change is also written to shared preferences for getStatus and its
 * helpers, and a CANCEL intent flags work already in progress.
 */
package com.velleto.songsofadele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.velleto.songsofadele.Playlist.PlaylistExpander;
import com.velleto.songsofadele.Playlist.PlaylistExpander.ExpanderState;
import com.velleto.songsofadele.Playlist.PlaylistLoader;
import com.velleto.songsofadele.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio436533_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Loader and expander are created on the worker thread but may be cancelled from the main
	 * thread in onStartCommand or onDestroy, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Static, so the loaded or expanded playlist outlives the service instance, which the
	 * IntentService destroys once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager localBroadcastManager;

	public Audio436533_PlaylistManager() {
		super("Audio436533_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not flagged while the status is SAVING, so a write already under way is
		// not marked cancelled.
		if (status != PlaylistManagerStatus.SAVING && loader != null
				&& (loader.state == LoaderState.LOADING || loader.state == LoaderState.SAVING)) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.EXPANDING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the running job. The CANCEL intent is still
		// queued, but onHandleIntent matches none of its actions and ignores it.
		if (intent != null
				&& "com.velleto.songsofadele.Audio436533.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velleto.songsofadele.Audio436533.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);

				final String baseFilenameParam = intent
						.getStringExtra("com.velleto.songsofadele.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day.
				final long freshMillisecsParam = intent
						.getLongExtra(
								"com.velleto.songsofadele.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);

				// A missing or empty name reports ERROR_LOADING; with a null name the error
				// broadcast carries no FILENAME extra.
				if (baseFilenameParam == null || "".equals(baseFilenameParam)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(baseFilenameParam, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(baseFilenameParam,
						freshMillisecsParam);

				// A cancel can arrive on the main thread while loadPlaylist runs, so all three
				// flags are checked only after it returns.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(baseFilenameParam, null);
					return;
				}

				// A null playlist leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING,
				// or still LOADING if the loader reported FAILED). The broadcast carries that
				// status so receivers can tell the cases apart.
				if (newPlaylist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent
							.setAction("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_LOADED");
					playlistLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the id extra below, which reads currentPlaylist.id.
					currentPlaylist = newPlaylist;
					playlistLoadedIntent
							.putExtra(
									"com.velleto.songsofadele.PlaylistManager.extra.FILENAME",
									baseFilenameParam);
					playlistLoadedIntent
							.putExtra(
									"com.velleto.songsofadele.PlaylistManager.extra.PLAYLIST_ID",
									currentPlaylist.id);
					localBroadcastManager.sendBroadcast(playlistLoadedIntent);
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent
							.setAction("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent
							.putExtra(
									"com.velleto.songsofadele.PlaylistManager.extra.STATUS",
									status.name());
					playlistNotLoadedIntent
							.putExtra(
									"com.velleto.songsofadele.PlaylistManager.extra.FILENAME",
									baseFilenameParam);
					localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			} else if ("com.velleto.songsofadele.Audio436533.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);

				// Takes a local snapshot so the checks and copies below see one playlist even if
				// currentPlaylist is reassigned.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = oldPlaylist.id;
				Playlist newPlaylist = null;

				final int filesParam = intent
						.getIntExtra(
								"com.velleto.songsofadele.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesParam = intent
						.getIntExtra(
								"com.velleto.songsofadele.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descriptionsParam = intent
						.getIntExtra(
								"com.velleto.songsofadele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesParam = intent
						.getIntExtra(
								"com.velleto.songsofadele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);

				final String baseFilenameParam = intent
						.getStringExtra("com.velleto.songsofadele.PlaylistManager.extra.FILENAME");

				boolean saveAfterParam = false;
				// The save-after flag is read only for a non-empty name; savePlaylist rejects a
				// null or empty name anyway.
				if (!"".equals(baseFilenameParam)) {
					saveAfterParam = intent
							.getBooleanExtra(
									"com.velleto.songsofadele.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}

				// cancelled is never cleared in this instance, so after a CANCEL any later EXPAND
				// handled by the same instance stops here.
				if (cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
					if (oldPlaylist != null) {
						final Resources passedInResources = getResources();
						if (passedInResources != null) {
							expander = new PlaylistExpander(
									oldPlaylist.id,
									oldPlaylist.baseResId);
							if (expander != null) {
								String[] files = passedInResources
										.getStringArray(filesParam);
								String[] titles = passedInResources
										.getStringArray(titlesParam);
								String[] descriptions = passedInResources
										.getStringArray(descriptionsParam);
								String[] trackTypes = passedInResources
										.getStringArray(trackTypesParam);

								// Copies the old playlist's settings into the expander so the
								// built playlist keeps them alongside the added tracks.
								expander.specificResourcesId = oldPlaylist
										.specificResourcesId;
								expander.playlistFilenamePrefix = oldPlaylist
										.playlistFilenamePrefix;
								expander.playlistName = oldPlaylist
										.playlistName;
								expander.tracksLoopedFlag = oldPlaylist
										.tracksLoopedFlag;
								newPlaylist = expander
										.addTracks(files, titles,
												descriptions,
												trackTypes).build();
							}
						}
					}
				}
				// expander.cancel() from onStartCommand can land while addTracks or build runs, so
				// the flag is checked after building.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);

					// AudioService is told with the old playlist before currentPlaylist is
					// replaced.
					AudioService.notifyPlaylistExpanded(oldPlaylist);
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent
							.setAction("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					playlistExpandedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					playlistExpandedIntent
							.putExtra(
									"com.velleto.songsofadele.PlaylistManager.extra.PLAYLIST_ID",
									currentPlaylist.id);
					localBroadcastManager.sendBroadcast(playlistExpandedIntent);

					// The save runs after the EXPANDED broadcast, so the status then moves on
					// through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterParam) {
						savePlaylist(newPlaylist, baseFilenameParam);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.velleto.songsofadele.Audio436533.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);

				// Whatever currentPlaylist holds is written; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				final String baseFilenameParam = intent
						.getStringExtra("com.velleto.songsofadele.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, baseFilenameParam);
			}
		}
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
	 * enough. Otherwise it returns null and records why in status, except that cancel and FAILED
	 * leave status at LOADING.
	 */
	private Playlist loadPlaylist(final String baseFilenameParam,
			final long freshMillisecsParam) {
		Playlist newPlaylist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long loadStart = System.currentTimeMillis();

				loader.load(this,
						baseFilenameParam);
				if (loader.isCancelled()) {
				} else if (loader.state == LoaderState.FAILED) {
				} else {
					// Age is measured from when loading began. Example: maximum age 86,400,000 ms
					// (one day) and a file timestamp two hours earlier gives age 7,200,000, which
					// counts as fresh.
					long ageOfFile = loadStart - loader.timestamp;

					// A maximum of zero or less accepts any age, as createLoadIntent requests.
					// Otherwise a negative age, from a timestamp later than loadStart, is treated
					// as stale.
					if (freshMillisecsParam <= 0
							|| (ageOfFile >= 0 && ageOfFile <= freshMillisecsParam)) {
						newPlaylist = new Playlist(loader,
								this);
						setStatus(PlaylistManagerStatus.FRESH);

						AudioService.notifyPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Java rejects a catch for a subclass placed after its superclass, so this catch
				// must come first; it lets a missing file report NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Writes the playlist to a file in the app's private storage, replacing any file of that name.
	 * It broadcasts PLAYLIST_SAVED on success, or an error carrying the filename when the input is
	 * invalid or the write fails.
	 */
	private void savePlaylist(Playlist playlist,
			final String baseFilenameParam) {
		if (playlist == null || baseFilenameParam == null
				|| "".equals(baseFilenameParam)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);

			broadcastError(baseFilenameParam, null);
			return;
		}

		setStatus(PlaylistManagerStatus.SAVING);
		// The loader field now wraps the playlist being saved; onDestroy leaves it alone because
		// status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.state = LoaderState.SAVING;
			DataOutputStream outStream = null;
			// The inner try marks the loader FAILED and rethrows, so the outer catch can broadcast
			// the error.
			try {
				outStream = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(baseFilenameParam,
								ContextWrapper.MODE_PRIVATE)));
				loader.write(outStream);
				loader.state = LoaderState.COMPLETED;
			} catch (IOException e) {
				loader.state = LoaderState.FAILED;
				throw e;
			} finally {
				if (outStream != null) {
					// close sits in a nested finally so it runs even if flush throws. An
					// IOException from either still reaches the outer catch.
					try {
						outStream.flush();
					} finally {
						outStream.close();
					}
				}
			}
			// Reached only when the write, flush and close all succeed.
			setStatus(PlaylistManagerStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent
					.setAction("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent
					.putExtra(
							"com.velleto.songsofadele.PlaylistManager.extra.FILENAME",
							baseFilenameParam);
			localBroadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(baseFilenameParam, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistManagerStatus s) {
		status = s;

		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.velleto.songsofadele.Audio436533.PlaylistManager", MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString("STATUS", s.name());

				editor.commit();
			}
		}
	}

	/**
	 * Reads the status last stored by setStatus, which saves the enum's name for valueOf to map
	 * back. A missing key or missing preferences yields UNKNOWN.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(
						"com.velleto.songsofadele.Audio436533.PlaylistManager",
						MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistManagerStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = getStatus(contextWrapper);
		return status == PlaylistManagerStatus.LOADING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistManagerStatus status = getStatus(contextWrapper);
		return status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent aimed at this service.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent intent = new Intent(
				"com.velleto.songsofadele.Audio436533.PlaylistManager.action.LOAD",
				null, context, Audio436533_PlaylistManager.class);
		intent.putExtra(
				"com.velleto.songsofadele.PlaylistManager.extra.FILENAME",
				filename);
		// A maximum age of 0 accepts a saved playlist of any age.
		intent.putExtra(
				"com.velleto.songsofadele.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Sends the current status name so receivers know which step failed. FILENAME and PLAYLIST_ID
	 * are added only when non-null; for example, a cancelled expansion sends CANCELLED_EXPANDING
	 * with only the playlist id.
	 */
	private void broadcastError(final String baseFilenameParam,
			final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.velleto.songsofadele.PlaylistManager.extra.STATUS",
				status.name());
		if (baseFilenameParam != null) {
			errorIntent
					.putExtra(
							"com.velleto.songsofadele.PlaylistManager.extra.FILENAME",
							baseFilenameParam);
		}
		if (playlistId != null) {
			errorIntent
					.putExtra(
							"com.velleto.songsofadele.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Action and broadcast strings here start with this prefix; for example, appending
	 * "action.LOAD" gives the LOAD action. The extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.velleto.songsofadele.Audio436533.PlaylistManager.";
	}
}
