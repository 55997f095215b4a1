/*
 * Background service that loads, expands and saves a playlist. Each LOAD, EXPAND or SAVE intent
 * runs in turn on the IntentService worker thread, while CANCEL acts at once in onStartCommand
 * through a volatile flag and the live loader and expander. LOAD reads a saved file and, if it is
 * fresh enough, makes it the shared static currentPlaylist. EXPAND builds a new playlist from that
 * one plus string-array resources and may save it, and SAVE writes currentPlaylist to an
 * app-private file. Each step records its status in SharedPreferences for the static query helpers
 * and reports its outcome as a local broadcast.
 */
package com.garnevia.lagudidikempotoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492979_PlaylistManager extends IntentService {

	/**
	 * One slot shared by every instance and by the static accessors. LOAD and EXPAND replace it on
	 * success, EXPAND reads it as its base, and SAVE writes it; nothing here synchronizes access
	 * to it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand, on the main thread, writes cancellation
	 * into them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Builder expander;
	/**
	 * This is the in-memory copy of the last status. setStatus also persists it, and
	 * broadcastError and the NOT_LOADED broadcast send this copy.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by CANCEL and never cleared here, so once it is set, LOAD and EXPAND on this instance
	 * end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio492979_PlaylistManager() {
		super("Audio492979_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns a LOAD intent aimed at this service that carries the file name.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.action.LOAD", null,
				context, Audio492979_PlaylistManager.class);
		intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILENAME", filename);
		// Zero accepts a saved playlist of any age. Without this extra, onHandleIntent defaults to
		// a day.
		intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the file through a fresh Storage kept in loader, so that CANCEL can reach it. Returns
	 * null when the load was cancelled or failed, the file is missing (NOT_FOUND), reading threw
	 * (ERROR_LOADING) or the save is too old (STALE). The cancelled and failed cases leave the
	 * status as the caller set it. On success the status becomes FRESH and AudioService is told.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.Storage();
		if (this.loader != null) {
			try {
				// The time is taken before the read, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.state == Playlist.Storage.State.FAILED) {
					playlist = null;
				} else {
					long age = now - this.loader.timestamp;
					// A non-positive maximum age accepts a saved playlist of any age.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = new Playlist(this.loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so any context can see the state written by a running or
	 * finished service. Returns UNKNOWN when nothing was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager", MODE_PRIVATE);
		return (preferences == null || !preferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus
				.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * Both the action and the broadcast strings used here begin with this prefix, followed by
	 * "action." or "broadcast.".
	 */
	public static String getActionPrefix() {
		return "com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty name fails with ERROR_SAVING and an error broadcast. Otherwise the
	 * app-private file is replaced.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is persisted before the write, so isSaving reports true for other components
		// while it runs.
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.Storage(playlist);
		if (this.loader == null) {
			return;
		}
		Playlist.Storage storage = this.loader;
		try {
			storage.state = Playlist.Storage.State.SAVING;
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				storage.write(out);
				storage.state = Playlist.Storage.State.COMPLETED;
			} catch (IOException e) {
				// Marks the storage failed and rethrows, so the outer catch reports ERROR_SAVING.
				storage.state = Playlist.Storage.State.FAILED;
				throw e;
			} finally {
				// The stream is flushed and then closed even after a failure, and close runs even
				// if flush throws. An exception from either reaches the outer catch and turns a
				// completed write into ERROR_SAVING.
				if (out != null) {
					try {
						out.flush();
					} finally {
						out.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILENAME", filename);
			this.localBroadcastManager.sendBroadcast(broadcastIntent);
			// Success returns here; only the catch falls through to the error report below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so a status read right afterwards from
	 * any context sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current in-memory status, so callers set the status first. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving in these queries.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels the loader only when the status is not SAVING and the loader's state is LOADING
		// or SAVING, so a write started by savePlaylist is left to finish. A pending or running
		// expansion is always cancelled.
		if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.state == Playlist.Storage.State.LOADING || this.loader.state == Playlist.Storage.State.SAVING))) {
			this.loader.state = Playlist.Storage.State.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.state == Playlist.Builder.State.PENDING || this.expander.state == Playlist.Builder.State.RUNNING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist;
			String playlistId;
			int filesResId;
			int trackTypesResId;
			String filename;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			if ("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.action.LOAD".equals(action)) {
				Intent broadcastIntent;
				// LOADING is persisted before validation, so an empty or missing name moves
				// straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.garnevia.lagudidikempotoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over a loaded playlist: the result is dropped and
				// currentPlaylist is left unchanged.
				if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent
							.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra(
							"com.garnevia.lagudidikempotoffline.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					this.localBroadcastManager.sendBroadcast(broadcastIntent);
					return;
				} else {
					broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why the load failed: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when loadPlaylist left it unchanged.
					broadcastIntent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.STATUS",
							this.status.name());
					broadcastIntent.putExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILENAME",
							filename);
					this.localBroadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if ("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.action.EXPAND".equals(action)) {
				boolean saveAfterExpanding;
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on whatever an earlier LOAD or EXPAND left in currentPlaylist.
				// With none, it ends at ERROR_EXPANDING with neither a filename nor an id.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// The four resource ids name string arrays that are passed to addTracks in the
					// order files, titles, descriptions, track types, and each defaults to 0 when
					// its extra is absent.
					filesResId = intent.getIntExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.garnevia.lagudidikempotoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.garnevia.lagudidikempotoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					trackTypesResId = intent
							.getIntExtra(
									"com.garnevia.lagudidikempotoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILENAME");
					saveAfterExpanding = false;
					// An empty filename turns saving off. A null filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.garnevia.lagudidikempotoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						playlist = null;
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the base playlist's id, name, description, author,
							// category and artwork, and is kept in expander so that CANCEL can
							// stop it.
							this.expander = new Playlist.Builder(basePlaylist.id,
									basePlaylist.name);
							if (this.expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = basePlaylist.description;
								this.expander.author = basePlaylist.author;
								this.expander.category = basePlaylist.category;
								this.expander.artwork = basePlaylist.artwork;
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancelled build is reported as CANCELLED_EXPANDING even if build returned
					// a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.garnevia.lagudidikempotoffline.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						this.localBroadcastManager.sendBroadcast(broadcastIntent);
						// The expanded playlist is announced before the optional save, so
						// receivers may see PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or an
						// ERROR for the same playlist.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if ("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.garnevia.lagudidikempotoffline.PlaylistManager.extra.FILENAME"));
				return;
			} else if ("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * CANCEL is handled here on the main thread, before IntentService queues the intent, so it can
	 * flag work already running on the worker thread. The queued CANCEL then does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.Storage.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
