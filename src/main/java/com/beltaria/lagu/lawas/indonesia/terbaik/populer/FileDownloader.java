package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader - an intent service that supports downloading a file on a background thread
 * Reports download progress and provides a means of canceling the download
 *
 * Input intent extras are:
 *   - extra.FROM_URI - String URI to download
 *   - extra.TO_PATH - Local file path to download to
 *
 * Optional extras:
 *   - extra.TIMESTAMP - Long start timestamp, default is 0
 *   - extra.ACCEPT_HEADER - Default is null
 *   - extra.UNACCEPTABLE_MIME_TYPES - A string list, default is null
 *   - extra.OVERWRITE - Default is true
 *
 * Output intent extras are:
 *   - extra.FROM_URI - String URI that downloaded
 *   - extra.TO_PATH - Local file path that was downloaded to
 *   - extra.PROGRESS_BYTES - Long progress bytes if PROGRESS event
 *   - extra.TOTAL_BYTES - Long total bytes if PROGRESS event
 *   - extra.ERROR_MESSAGE - String error message if ERROR event
 *
 * Output broadcast events:
 *   - DOWNLOADING - Signals entry into download method
 *   - PROGRESS - Signals download progress
 *   - DOWNLOADED - Signals successful completion
 *   - CANCELLED - Signals cancellation
 *   - ERROR - Signals error
 *
 * Input event:
 *   - CANCEL to cancel an in-progress download
 */
public class FileDownloader extends IntentService {
      /**
       * These fields are volatile because onStartCommand runs on the main thread while
       * onHandleIntent runs on the worker thread.
       */
      private volatile String sourceUrl; // Set when a download operation starts
       private volatile long timestamp; // Set when a download operation starts
        private volatile boolean cancelled;

    ProgressReporter progressListener;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a running download sees the cancel through the reportProgress
        // return value.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Reports progress for one download. Each call returns the cancel flag to the fetcher, and no
     * PROGRESS broadcast is sent once it is set.
     */
    final class ProgressReporter implements HttpFileFetcher.ProgressCallback {
        private String sourceUrl;
        private long totalBytes;
        private Intent extras;
        boolean cancelled;

        ProgressReporter(String sourceUrl, Intent extras) {
            this.sourceUrl = sourceUrl;
            this.extras = extras;
        }

        @Override
        public final int getBufferSize() {
            // The result is 5% of the total with a floor of 2097152. For 100,000,000 bytes that
            // gives 5,000,000. For 10,000,000 bytes, or before setTotalBytes (total 0), it gives
            // 2097152.
            return Math.max((int)(.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (extras != null) {
                    // All input extras are copied first, so the keys put below overwrite any with
                    // the same name.
                    broadcastIntent.putExtras(extras.getExtras());
                }
                broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", sourceUrl);
                broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private File downloadFile(
        String sourceUrl,
        String targetFilePath,
        String acceptHeader,
        Collection<String> unacceptableMimeTypes,
        boolean overwrite,
        Intent extras
    ) {
        File targetFile = null;

        // Validate inputs
        if (sourceUrl != null && targetFilePath != null) {
            // A null URL or path returns null without any broadcast.
            targetFile = new File(targetFilePath);
            // For a directory target, the file name is guessed from the URL. If none can be
            // guessed, IllegalArgumentException is thrown before the try, so no ERROR broadcast is
            // sent and it propagates.
            if (targetFile.isDirectory()) {
                String filename = URLUtil.guessFileName(sourceUrl, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                targetFile = new File(targetFile, filename);
            }
            // An existing file with overwrite off returns at once. No DOWNLOADING broadcast is
            // sent, and the caller then reports DOWNLOADED.
            if (!overwrite && targetFile.exists()) {
                return targetFile;
            }
        } else {
            return null;
        }

        // Acquire Wi-Fi lock
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            // Acquire WiFi lock, then fetch file via HTTP
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // Ignored; the download goes on without the lock
                    ex.printStackTrace();
                }
            }

            // Report downloading and start the copy
            String targetAbsolutePath = targetFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (extras != null) {
                broadcastIntent.putExtras(extras.getExtras());
            }
            broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", sourceUrl);
            broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH", targetAbsolutePath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            // The reporter gets its own copy of the input intent's extras. It is replaced for each
            // download, so onStartCommand always cancels the latest one.
            progressListener = new ProgressReporter(sourceUrl, new Intent(extras));

            HttpFileFetcher.download(
                sourceUrl,
                targetFile,
                acceptHeader,
                unacceptableMimeTypes,
                progressListener
            );

            return targetFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            sendErrorBroadcast(sourceUrl, ex.getMessage(), extras);
        } finally {
            // Release WiFi lock if it is still held
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }
        // Get input parameters
        sourceUrl = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI");
        // A start timestamp of 0 lets any cancel request match.
        timestamp = intent.getLongExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TIMESTAMP", 0);
        String targetFilePath = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.OVERWRITE", true);

        // Validate input parameters
        if (sourceUrl == null || targetFilePath == null) {
            sendErrorBroadcast(
                sourceUrl,
                getString(R.string.error_invalid_parameters),
                intent
            );
            return;
        }

        // Download file
        File destinationFile = downloadFile(sourceUrl, targetFilePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Broadcast cancelled
        if (cancelled) {
            // Cancellation takes precedence: DOWNLOADED is not sent even when a file was returned.
            sendCancelledBroadcast(sourceUrl, intent);
            return;
        }

        // Broadcast downloaded
        if (destinationFile != null) {
            // A null file means ERROR was already sent, so nothing more is broadcast here.
            String destinationFilePath = destinationFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", sourceUrl);
            broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TO_PATH", destinationFilePath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

      @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // CANCEL is handled here on the main thread instead of waiting behind the running
            // download in the worker queue. Every intent, CANCEL included, is still passed to
            // super; onHandleIntent passes a CANCEL by.
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI");
                        long cancelTimestamp = intent.getLongExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.TIMESTAMP", 0);
                // If cancel timestamp is older than download start timestamp, ignore it
                        boolean validTimestamps = (cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp);
                // A null FROM_URI cancels whatever is running, and an empty one never matches. A
                // download started at 1000 ignores a cancel stamped 900, while 0 on either side
                // skips the check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUrl) && validTimestamps)) {
                    cancelled = true;
                        if (progressListener != null) {
                          progressListener.cancelled = true;
                    }

                                // Broadcast cancelled
                                sendCancelledBroadcast(sourceUrl, intent);

                                // Stop service
                                stopSelf();
                            }
                        }
                    }

                    // super is reached for every intent, including a handled CANCEL.
                    return super.onStartCommand(intent, flags, startId);
                }

    private void sendCancelledBroadcast(String sourceUrl, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", sourceUrl);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String sourceUrl, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.beltaria.lagu.lawas.indonesia.terbaik.populer.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.FROM_URI", sourceUrl);
        broadcastIntent.putExtra("com.beltaria.lagu.lawas.indonesia.terbaik.populer.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
