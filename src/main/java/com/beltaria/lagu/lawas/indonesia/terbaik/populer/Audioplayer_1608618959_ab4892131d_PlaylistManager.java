/*
 * Loads a playlist file, expands the current playlist from string-array resources and saves a
 * playlist to a file, all on the IntentService worker thread, and reports each outcome through
 * LocalBroadcastManager. Every status change is stored in SharedPreferences, so the static helpers
 * such as readStatus and isExpanding can query progress from other components without binding to
 * the service. The current playlist sits in a static field that load and expand replace before
 * they broadcast, so receivers can fetch it through getCurrentPlaylist. Cancellation is handled in
 * onStartCommand on the main thread, because onHandleIntent runs queued intents one at a time and
 * would reach a cancel intent only after the running job finished.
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

/**
 * Helper methods to load, expand, and save playlists on an IntentService.
 */
public class Audioplayer_1608618959_ab4892131d_PlaylistManager extends IntentService {

	/**
	 * Actions handled by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618959_ab4892131d.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618959_ab4892131d.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618959_ab4892131d.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618959_ab4892131d.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618959_ab4892131d.PlaylistManager.broadcast";
	/**
	 * Result actions, sent only through the local broadcast manager, so only receivers in this
	 * process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_MANAGER_ERROR = ACTION_PLAYLIST_MANAGER_BROADCAST_PREFIX + ".ERROR";

	public static final String EXTRA_PREFIX = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent, onHandleIntent uses one day (86400000 ms); zero or a negative
	 * value turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	private static final String PREFS_NAME = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618959_ab4892131d.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; nothing here resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile so that onStartCommand and onDestroy, on the main thread, see the same loader or
	 * expander that the worker thread is using.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;

	public Audioplayer_1608618959_ab4892131d_PlaylistManager() {
		super("Audioplayer_1608618959_ab4892131d_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check, so a file that exists is loaded however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1608618959_ab4892131d_PlaylistManager.ACTION_LOAD, null,
			context, Audioplayer_1608618959_ab4892131d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getActionPrefix() {
		return "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618959_ab4892131d.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null whenever loading does not finish (stale, cancelled, failed, missing or
	 * unreadable), and status records which case happened. The time is read before load, so the
	 * time spent loading does not count toward the age. Example: max age 86400000 and a file
	 * modified two days earlier gives an age of 172800000, so the status becomes STALE and the
	 * method returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		try {
			if (loader != null) {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) { // age < 0 means file timestamp was in the future
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch(FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING with no write; otherwise the
	 * result is SAVED with a saved broadcast, or ERROR_SAVING when the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the status field, so callers must call setStatus before this to report
	 * the right failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while onHandleIntent is busy, so marking the loader and
		// expander cancelled reaches the running job right away.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.Loader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, where a cancel intent then falls
		// into an empty branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = null;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			Playlist newPlaylist = null;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns; CANCELLED_LOADING replaces whatever status
					// loadPlaylist set.
					if (cancelled || ((loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
							// apart; it is still LOADING if the loader failed without throwing.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String currentPlaylistId = playlist.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for the default 0 or any missing id.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks saving here; a null filename passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)  {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before expand runs, so a cancel arriving
								// meanwhile can reach it.
								expander = new Playlist.Expander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copy these over from the current playlist
									expander.description = playlist.description;
									expander.extras = playlist.extras;
									expander.options = playlist.options;
									expander.settings = playlist.settings;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked before the result, so a cancel during expansion wins even if expand
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (newPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers that call getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist; a null current playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				/*
				 * The cancelled flag is set in onStartCommand().
				 */
			}

		}
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone, so it is not marked cancelled partway
		// through writing; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.Loader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Sends nothing for a null playlist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Make this playlist "current" _before_ broadcasting loaded
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

}
