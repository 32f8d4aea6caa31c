/*
 * Background service that loads, expands and saves playlists. LOAD, EXPAND and SAVE intents run
 * one at a time on the IntentService worker thread, while CANCEL is intercepted in onStartCommand
 * on the main thread. It sets volatile flags and the loader or expander state that the worker
 * checks. Every status change is written both to the status field and to private
 * SharedPreferences, so the static getStatus helpers can report progress to other components.
 * Results go out as local broadcasts, and the static currentPlaylist links steps: LOAD and EXPAND
 * set it, and EXPAND and SAVE read it.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608617584_bf1526b1d8_PlaylistManager extends IntentService {

	
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile, like expander and status.
	 */
	private volatile Playlist.Loader		loader;

	
	private volatile Playlist.Expander				expander;
	private volatile PlaylistStatus					status		= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean						cancelled;
	/**
	 * Static, so it is shared by every instance and caller in the process and outlives a single
	 * service run.
	 */
	private static Playlist							currentPlaylist;

	public Audioplayer_1608617584_bf1526b1d8_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super(Audioplayer_1608617584_bf1526b1d8_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1608617584_bf1526b1d8_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audioplayer_1608617584_bf1526b1d8_PlaylistManager.class);
		intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age; the 24-hour default
		// in onHandleIntent applies only when this extra is absent.
		long maxAge = 0L;
		intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load time does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure it returns null without setting a status, so the status
				// stays LOADING as set by onHandleIntent.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				long age = now - loader.lastModified;
				// Example: with a max age of 86400000 and a file modified 2 hours earlier, the age
				// is 7200000, so the file is FRESH. A lastModified later than now gives a negative
				// age, which counts as STALE when a limit is set.
				if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else
					setStatus(PlaylistStatus.STALE);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608617584_bf1526b1d8.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Stored values come only from saveStatus, which writes enum names, so valueOf gets a
			// constant name back.
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608617584_bf1526b1d8.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1608617584_bf1526b1d8_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps a successful save from falling through to the error status
				// and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made right after this returns the new
		// value.
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608617584_bf1526b1d8.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status field, so callers must set the specific error
		// status before calling this.
		intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Audioplayer_1608617584_bf1526b1d8_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING; otherwise a pending or running load is
		// marked cancelled, and an active expansion is cancelled.
		if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning())))
			loader.state = Playlist.Loader.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audioplayer_1608617584_bf1526b1d8_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than 24 hours (86400000 ms) is reported as
				// stale.
				long maxAgeMilliSecs = intent.getLongExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after the load, so a CANCEL received mid-load on the main thread is
					// reported as CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null)
							broadcastLoaded(filename, playlist);
						else
							broadcastNotLoaded(filename);
					}
				}
			} else if ((Audioplayer_1608617584_bf1526b1d8_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist last stored; with none, it
				// fails at once.
				Playlist source = Audioplayer_1608617584_bf1526b1d8_PlaylistManager.currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = source.id;
				Playlist expanded = null;
				// Intent for file with Resource IDs for Playlist Info
				int filesResId = intent.getIntExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILENAME");

				boolean saveAfterExpanding = false;
				// A null filename is not equal to "", so the save flag is still read; saving then
				// fails in savePlaylist with ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				} else {
					if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies the source's id and title here, and its
							// description, cover, author and genre below, so the expanded playlist
							// keeps the source's metadata.
							expander = new Playlist.Expander(source.id, source.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.cover = source.cover;
								expander.author = source.author;
								expander.genre = source.genre;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation through the expander takes priority over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (expanded != null) {
					// Order matters: AudioService is told first, then broadcastExpanded replaces
					// currentPlaylist, and the optional save runs last, after receivers have the
					// expanded playlist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					broadcastExpanded(expanded);
					if (saveAfterExpanding)
						savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if ((Audioplayer_1608617584_bf1526b1d8_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes currentPlaylist; a null one ends in ERROR_SAVING.
				Playlist playlist = Audioplayer_1608617584_bf1526b1d8_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((Audioplayer_1608617584_bf1526b1d8_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a CANCEL takes effect
			// while an earlier LOAD or EXPAND is still running. cancelled is only ever set to
			// true, so it stays set for the rest of this service instance.
			if ((Audioplayer_1608617584_bf1526b1d8_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.Loader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// CANCEL intents are still passed on and queued, reaching the no-op branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
			// the loaded playlist.
			Audioplayer_1608617584_bf1526b1d8_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audioplayer_1608617584_bf1526b1d8_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded.
		intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
}
