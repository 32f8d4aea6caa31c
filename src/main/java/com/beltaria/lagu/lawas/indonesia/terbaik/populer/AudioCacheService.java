/*
 * Keeps the in-memory map of downloaded audio for the current cache file and drives several helper
 * services through local broadcasts. A download starts when enqueueDownload sends an intent to
 * FileDownloader, which reports back through FileDownloaderReceiver; that receiver updates item
 * status, the progress notification and the foreground count. Saving and loading of cache files go
 * to AudioCacheSaver and AudioCacheLoader, keyed by file name, and their results arrive at the
 * saver and loader receivers. Maps are passed between the service and those results through the
 * static registry in audioCacheMaps. The order of lastChangeTime and lastSaveTime decides whether
 * the map is saved when the last foreground download ends or the service is destroyed.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so that the binder returned from onBind exposes the public final
 * methods below. Receivers registered with LocalBroadcastManager run on the main thread, so the
 * fields they touch change one callback at a time.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and reset to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * currentFileName names the cache file that cacheMap belongs to. savingFileName and
	 * loadingFileName hold the file a saver or loader is working on and are empty when idle; they
	 * keep the same file from being started twice. A non-empty pendingFileName is loaded as soon
	 * as a save ends.
	 */
	private String currentFileName = "", savingFileName, loadingFileName, pendingFileName = "";
	/**
	 * Static, so it outlives any single service instance and onDestroy. It stays null until the
	 * first registerCacheMap call, which is why getCacheMap checks it for null.
	 */
	private static Map<String,AudioCacheMap> audioCacheMaps;
	/**
	 * URIs queued by this service whose outcome must lower foregroundCount. The field is null
	 * rather than an empty set: every removal that empties it resets it to null.
	 */
	private Set<String> pendingDownloads;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * A status change, load or merge sets lastChangeTime, and a SAVED result sets lastSaveTime.
	 * For example, a change at 1000 and a save at 900 count as changed; a SAVED result at 1200
	 * clears that until the next change.
	 */
	private long lastChangeTime, lastSaveTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads that called startForeground and have not ended yet. Each decrement clamps
	 * it at zero, and reaching zero removes the foreground notification.
	 */
	private int foregroundCount;
	/**
	 * Capacity handed to every AudioCacheMap this service creates.
	 */
	static final int MAX_CACHE_SIZE = 1024;
    /**
     * Optional extra listener; cacheStatusListener forwards each change to it after broadcasting.
     */
    private AudioCacheApi.StatusListener statusListener;
	/**
	 * Given to every map the service adopts, so deletions the map starts itself are reported as
	 * DELETED, or as ERROR with a message that names the path.
	 */
	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
	    @Override
	    public void onDeleteResult(String fromUri, String toPath, boolean success) {
	        if (success) {
	            broadcastDeleted(fromUri, toPath);
            }
            else {
	            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
	};
	/**
	 * The initial map. onCreate replaces it only when it is null or the EMPTY sentinel, and
	 * attaches the status listener, which this initializer leaves unset.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, cacheDeleteListener);
	/**
	 * Every status change stamps lastChangeTime so that saveCacheIfChanged will write the map,
	 * then announces the change as STATUS_CHANGE, then notifies the optional listener.
	 */
	private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

	/**
	 * Handles FileDownloader broadcasts. An event concerns this service when the cache file name
	 * stamped into the download equals currentFileName, or when the URI is an entry of the current
	 * map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
        public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUDIO_CACHE_FILENAME");
	        // The name comes from the AUDIO_CACHE_FILENAME extra that enqueueDownload or
	        // cancelDownload set; after a switch of cache file it no longer matches, and
	        // isCurrentFile is false.
	        boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));
	        if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING also records the URI as pending so that its later outcome lowers
                    // the foreground count. The URI is usually in the set already from
                    // enqueueDownload, and the set keeps only one copy.
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
	        if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires the PendingIntent carried through the download; a
                        // cancelled PendingIntent is ignored and the download still counts as
                        // finished.
                        if (intent.getBooleanExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the URI leaves pendingDownloads, because isPending reads
                        // that set.
                        boolean stopForeground = (isCurrentFile || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with two downloads queued the count is 2. The first DOWNLOADED
                        // lowers it to 1 and the notification stays; the second lowers it to 0,
                        // saves the map if it changed and removes the notification.
                        if (stopForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If the cache file has been switched since the download was queued, the
                    // result belongs to the older file. AudioCacheUpdater is started as a
                    // foreground service with all extras of the original broadcast plus file name,
                    // key and path, and it answers through AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        // Not for current file anymore. Update in cache
                        String toPath = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH");
                        // All three values must be non-empty; otherwise no update is sent for the
                        // older file.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.KEY", fromUri);
                            updateIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH");
                        String text = "";
                        if (toPath != null) {
                            // Show only the file name part of the path
                            text = toPath;
                            // Keeps the text after the last separator, for example
                            // "/data/cache/song.mp3" becomes "song.mp3". A backslash is looked for
                            // only when there is no slash, and a path with neither is shown whole.
                            int index = text.lastIndexOf('/');
                            if (index < 0) {
                                index = text.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                text = text.substring(index + 1);
                            }
                        }
                        // Byte counts are narrowed to int for the bar. When TOTAL_BYTES is missing
                        // both values are 0, and a (0, 0, false) progress call hides the bar. The
                        // builder is shared, so this text stays until enqueueDownload resets it to
                        // "".
                        NotificationCompat.Builder builder = getNotificationBuilder().setContentText(text).setProgress((int) max, (int) progress, false);
                        Notification notification = builder.build();
                        // Same id as startForeground, so the foreground notification is updated in
                        // place rather than a second one being added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
	        else if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // A download queued for an older cache file still ends its foreground count
                    boolean stopForeground = (isCurrentFile || isPending(fromUri));
                    if (stopForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
	        else if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    // As for CANCELLED, a pending URI lowers the count even when it is no longer
                    // in the current map.
                    boolean stopForeground = (isCurrentFile || isPending(fromUri));
                    if (stopForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the file named in savingFileName; results for
     * any other name are ignored. Every outcome clears savingFileName and then starts any load
     * that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only SAVED stamps lastSaveTime. CANCELLED and ERROR leave the cache counted
                    // as changed, so the next saveCacheIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // Cleared before loadFile so that a later startSaving for the same name is not
                    // refused by its duplicate check.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE result comes from mergeCacheFile; any
	 * other result answers a plain load started by loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped, and then nothing is
                        // broadcast.
                        if (!fileName.equals(currentFileName)) {
                            // Merge
                            AudioCacheMap otherMap = getCacheMap(fileName);
                            if (otherMap != null) {
                                // Merge map into main
                                otherMap.deleteListener = cacheDeleteListener;
                                otherMap.statusListener = cacheStatusListener;
                                // merge is called on the loaded map with the current map as its
                                // argument, and the loaded map then replaces the current one under
                                // currentFileName.
                                if (otherMap != cacheMap && cacheMap != null) {
                                    otherMap.merge(cacheMap);
                                }
                                cacheMap = otherMap;
                                registerCacheMap(currentFileName, cacheMap);
                                // Delete file
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // Nothing to report for a merged cache file
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (audioCacheMaps != null) {
                                    audioCacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        // Stamping the change time makes the next saveCacheIfChanged write the
                        // merged map under the current file name.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A plain load is adopted only if its file is still current.
                        // switchCurrentFile with merge finds the registered map and folds the
                        // placeholder entries into it.
                        if (fileName.equals(currentFileName)) {
                            switchCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME");
                if (intent.getBooleanExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME");
                // Errors from merge requests are not reported and not flagged, so mergeCacheFile
                // may ask for the same file again later.
                if (!intent.getBooleanExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads whose data was written into an older cache
     * file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.PATH");
                    if (intent.getBooleanExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If the URI was not in the current map, the DOWNLOADED handler left it
                    // pending and did not touch the count, so the count is lowered here. If it was
                    // in the map it is no longer pending, and only the DOWNLOADED broadcast is
                    // sent.
                    boolean stopForeground = isPending(fromUri);
                    if (stopForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update still ends the foreground share of a pending
                // download, but sends no broadcast.
                String fromUri = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean stopForeground = isPending(fromUri);
                    if (stopForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean stopForeground = isPending(fromUri);
                    if (stopForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and shared by the foreground notification and the progress updates. It uses the
     * "audio_cache" channel, which onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Each call raises the count. Repeated startForeground calls with the same id replace the
     * notification, and stopForeground runs only once the count is back to zero.
     */
    private void showForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

	static int getMaxCacheSize() {
	    return MAX_CACHE_SIZE;
    }

	/**
	 * Static, so other classes can publish or withdraw maps. A null or empty name is ignored; a
	 * null map removes the entry for that name.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
	    if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                audioCacheMaps.put(fileName, cacheMap);
            }
            else {
                audioCacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return (audioCacheMaps != null ? audioCacheMaps.get(fileName) : null);
        }
        return null;
    }

    // Remembers that a cache file is missing so it is not requested for merging again
    private static void markNotFound(Context context, String fileName) {
	    // Writes "notfound_" plus the file name as true in the private "AudioCacheService"
	    // preferences, which mergeCacheFile reads. apply writes asynchronously, and this class
	    // never clears the flag.
	    if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

	/**
	 * Refuses a null or empty name, a null map, or the file already being saved. The map is
	 * registered under the name before the saver starts, because the intent carries only the file
	 * name.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap) {
	    if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

	private void switchCurrentFile(String fileName, boolean merge) {
	    AudioCacheMap map = getCacheMap(fileName);
	    // With no registered map, a placeholder becomes current right away and the file is loaded
	    // in the background. The LOADED broadcast later calls this method again to adopt the
	    // result. With merge the current map is the placeholder, so its entries are kept; else an
	    // empty one is made.
	    if (map == null) {
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, cacheDeleteListener);
            }
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
	        // The adopted map gets this service's listeners so that its deletions and status
	        // changes reach the broadcasts here.
	        map.deleteListener = cacheDeleteListener;
	        map.statusListener = cacheStatusListener;
	        if (merge && cacheMap != null && map != cacheMap) {
	            map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, so a LOADED broadcast for this name is accepted by the loader
        // receiver.
        currentFileName = fileName;
    }

    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Refuses a null or empty name and the file already loading. It uses a plain startService,
     * unlike the saver, and clears pendingFileName when that was the file waiting.
     */
    final void loadFile(String fileName) {
	    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Strictly greater, so a change and a save stamped in the same millisecond count as saved.
     */
    private boolean isCacheChanged() {
        return (lastChangeTime > lastSaveTime);
    }

	private void saveCacheIfChanged() {
	    if (isCacheChanged()) {
	        startSaving(currentFileName, cacheMap);
        }
    }

	/**
	 * A plain download with no overwrite and no autoplay, returning what enqueueDownload returns.
	 */
	public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * A cancel is sent only for QUEUED or DOWNLOADING items. The status becomes CANCELLED later,
     * when the downloader's CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", fromUri);
                intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever storage is available and the item is cached, even though the deletion
     * itself finishes later. When the file is already gone, the entry is reset at once and no
     * DELETED broadcast is sent; when the path is empty, nothing changes.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (StorageHelper.isStorageAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The map is kept for the callback, which may come after onDestroy
                            // has cleared cacheMap.
                            final AudioCacheMap map = cacheMap;
                            DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        map.setCached(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        }
                        else {
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * The read accessors fall back to empty values while cacheMap is null, which only happens
	 * after onDestroy.
	 */
	public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Callers get CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getCachedPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final String getCacheFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Like the other setters below, it is silently ignored while cacheMap is null.
     */
    public final void setEntryIndex(String fromUri, int index) {
        if (cacheMap != null) {
            cacheMap.setIndex(fromUri, index);
        }
    }

    public final void setEntryIndexStatus(String fromUri, int index, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setIndexStatus(fromUri, index, status);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setCached(String fromUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }

	public final void setCurrentFile(String fileName) {
        // fileName must not be null. Same name: nothing happens. No current file yet: switches
        // with merge, so entries gathered before any file was chosen are kept. Otherwise the
        // current map is registered and saved under the old name, then a fresh switch follows. If
        // cacheMap is null, it switches directly without saving.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    // Unchanged
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrentFile(fileName, true);
                    return;
                }
                // Save cache before switching
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchCurrentFile(fileName, false);
        }
    }

    // Asks the loader to merge another cache file into the current one and delete it afterwards
    public final void mergeCacheFile(String fileName) {
        // fileName must not be null. Files flagged by markNotFound and the current file are
        // skipped. No loading name is recorded, so several merges can be in flight at once.
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME", fileName);
                intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

	/**
	 * All AudioCache broadcasts use LocalBroadcastManager, so only receivers inside this app's
	 * process see them, and each carries the default category.
	 */
	final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty and there is no ERROR_MESSAGE, which is how listeners can tell
     * it apart from broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * Sent by enqueueDownload when the cached file already exists and no download is queued.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", fromUri);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", fromUri);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but with the URI in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", fromUri);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", fromUri);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so status must not be null.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.STATUS", status.name());
        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * Creates the set lazily; adding an existing URI leaves a single copy.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

    @Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service, through which clients call the
		// AudioCacheApi methods.
		return new ServiceBinder<>(this);
	}

    @Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel has to exist before any notification is posted on it.
        // It is low importance, silent and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

		// The field initializer has already built a map, so this only replaces a null or EMPTY
		// map. It then attaches the status listener so that changes are broadcast.
		if (cacheMap == null || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, cacheDeleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

		if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // The saving and loading names are reset together with registration, so no stale name
            // blocks the first save or load.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so that no saver, loader or downloader result reaches the
        // service while it shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts one last save of the current map if it changed; the saver then works from the
        // registered map on its own.
        saveCacheIfChanged();

        // Listeners are detached and the map dropped, so later callbacks such as a pending delete
        // use the map they captured.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction is not checked for null. Because START_NOT_STICKY is returned, the system does
        // not restart the service with a null intent.
        String action = intent.getAction();
		// START and SET_ITEM do nothing beyond getting the service started.
		if (action.equals("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.action.START")) {
        }
		else if (action.equals("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME");
            // Without a FILENAME extra the current file is saved or loaded.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only if a change is newer than the last
            // save; without it, the save always runs, unless that file is already being saved.
            if (!intent.getBooleanExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) {
                saveCache(fileName);
            }
        }
		else if (action.equals("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
            loadFile(fileName);
        }
		else if (action.equals("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.beltaria.lagu.lawas.indonesia.terbaik.populer.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
		return START_NOT_STICKY;
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
	public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
	}

    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already pending returns true without queuing again or raising the foreground
        // count.
        if (isPending(fromUri)) {
        	return true;
		}
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cached entry whose file still exists is reported as already in cache; if the
                // file has vanished it is downloaded again.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    if (new File(toPath).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                // With storage unavailable nothing is queued and the method returns false. Only a
                // queued download raises the foreground count, which its outcome lowers again.
                if (StorageHelper.isStorageAvailable()) {
                    // The directory is created first and the file name stored before the path is
                    // read, because the path passed to the downloader depends on both.
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    String fileName = cacheMap.createFileName(fromUri);
                    cacheMap.setFileName(fromUri, fileName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", fromUri);
                    intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // OVERWRITE is always false toward the downloader; the overwrite argument only
                    // bypasses the already-cached check above. Responses typed text/html are
                    // declared unacceptable, so a web page is not saved as audio.
                    intent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The text is reset to "" because PROGRESS updates leave the file name on the
                    // shared builder. The notification goes up before the downloader starts, and
                    // the URI is marked pending so its outcome lowers the count.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    showForegroundNotification(notification);
                    startService(intent);
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }
}
