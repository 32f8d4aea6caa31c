/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps a single process-wide current playlist in a static field. Each request moves a status
 * through values such as LOADING, EXPANDING or SAVING to a final value. The status is kept both in
 * a volatile field and in private SharedPreferences, so the static query methods can read it from
 * any context. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. Cancel requests are caught in onStartCommand on the main thread, where they mark
 * the running loader or expander and set a cancelled flag that the worker checks.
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

public class Audioplayer_1608618516_959981efbb_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.";
    /**
     * Name of the private preferences file holding the persisted status; getStatus and writeStatus
     * must both use this same name.
     */
    private static final String PREFS_NAME = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions, received only inside this process; ERROR carries the final status
     * name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.Audioplayer_1608618516_959981efbb.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * exact constants rather than rebuilding the strings.
     */
    private static final String EXTRA_FILENAME = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum playlist age (one day) when the load intent carries none.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * A single playlist reference, supporting one playlist at a time
     */
    private static Playlist currentPlaylist;
    /**
     * The current operational status of the PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Helper broadcast manager object that sends local broadcasts to activities or services in the app.
     * Only this application process is able to receive these broadcasted messages.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The current loader used when loading or saving a Playlist
     */
    private volatile Playlist.Loader loader;
    /**
     * The current expander used when expanding a Playlist
     */
    private volatile Playlist.Expander expander;
    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * Instantiate a new PlaylistManager service.
     */
    public Audioplayer_1608618516_959981efbb_PlaylistManager() {
        // The name passed to IntentService is used to name its worker thread.
        super(Audioplayer_1608618516_959981efbb_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns an Intent that can be used with {@link Context#startService} to load a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608618516_959981efbb_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist stored under <code>filename</code>.
     * If <code>maxAgeMillis</code> is positive and the stored playlist is older than that,
     * then returns <code>null</code>.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        // Stays null unless the file was read and is fresh enough; onHandleIntent treats null as
        // not loaded.
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Age is measured from before the read starts, so time spent reading does not
                // count toward it.
                final long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that failed without throwing leaves status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileAgeMillis = startTimeMillis - loader.lastModified;
                    // Example: with maxAge 86400000 and a file last modified 90000000 ms before
                    // the start, the age is over the limit, so STALE and null are the result; a
                    // lastModified later than the start gives a negative age, which is also STALE
                    // whenever a limit is set.
                    if (maxAgeMillis <= 0L
                            || (fileAgeMillis >= 0L && fileAgeMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The current status of the PlaylistManager, as saved in its {@link SharedPreferences}.
     * The default status is {@link PlaylistStatus#UNKNOWN}.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Without a stored value the result is UNKNOWN; a stored string that is not a
            // PlaylistStatus name makes valueOf throw IllegalArgumentException, and writeStatus
            // only ever stores name() values.
            if (sharedPreferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The prefix for the static fields of this class.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Marks the playlist as current, for later requests.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The field is static, so it is shared by every service instance in the process; the
        // EXPAND and SAVE actions read it.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the given file name.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the status and writes it to the shared preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously on the worker thread, so the static status queries see the
        // new value as soon as this returns.
        writeStatus(PREF_STATUS, status);
    }

    /**
     * Broadcast intent that the given playlist was saved (identified by filename).
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Stores the given status under the given key in the shared preferences.
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast intent that one of the playlist operations finished but with an error status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so every caller sets the final status before calling it.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current playlist managed by this class.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Whether the PlaylistManager is currently expanding the playlist, that is executing an
     * {@link #ACTION_EXPAND} intent.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the PlaylistManager is currently loading or expanding the playlist
     * (any intermediary step of loading)
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // These checks read the persisted status rather than the field, so any component holding a
        // ContextWrapper can use them without a service instance.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the PlaylistManager is currently saving or expanding the playlist
     * (any intermediary step of saving)
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled on destroy; loads and
        // expansions still are.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to DEFAULT_MAX_AGE; createLoadIntent always sets 0,
                // which loadPlaylist treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a loaded playlist. The cancelled flag stays set for
                    // the life of this service instance, so any later LOAD it handles also ends as
                    // CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver that calls getCurrentPlaylist gets the
                        // playlist this broadcast names.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // loader failed without an exception.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This expands the static current playlist, so a LOAD or setCurrentPlaylist must
                // have supplied one; otherwise the result is ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;

                    // All four array ids must be supplied: a missing extra becomes 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // stop early
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Expander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(trackFilesResId);
                                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the current playlist's track arrays,
                                // and expand receives the arrays read from resources.
                                expander.trackFiles = playlist.trackFiles;
                                expander.trackTitles = playlist.trackTitles;
                                expander.trackDescriptions = playlist.trackDescriptions;
                                expander.trackTypes = playlist.trackTypes;

                                expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // This is checked even when expand returned a playlist, so a cancel during
                    // expansion discards the result.
                    if (expander != null && expander.isCancelled()) {
                        // expanding cancelled, stop
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // As on the load path, AudioService is told and currentPlaylist is
                            // replaced before the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                            // Saving runs only after the EXPANDED broadcast, so receivers see
                            // EXPANDED first and then SAVED or ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and handles a null current playlist or a null
                // filename itself.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, before the worker
            // reaches it in its queue, so a running load or expand can be interrupted; the
            // volatile fields make these flags visible to the worker.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super.onStartCommand still queues the cancel intent, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
