/*
 * Downloads one file per queued request and reports each stage through local broadcasts that carry
 * the request's extras plus the source URL. onHandleIntent reads the request and calls
 * downloadFile, which resolves the target, holds a Wi-Fi lock and hands the transfer to Downloader
 * with a BroadcastProgressListener. Afterwards onHandleIntent broadcasts CANCELLED if the flag is
 * set, otherwise DOWNLOADED when a file came back; I/O failures are broadcast as ERROR inside
 * downloadFile. Cancel requests are matched in onStartCommand against the URL and timestamp of the
 * running download. They set the cancelled flags that the worker and the listener read.
 */
package com.mivorio.dev842139.app1023827;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand runs on the main thread. That is why the flag, URL and timestamp they share
 * are volatile.
 */
public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel request or by onDestroy, and read after the download returns to
     * choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URL of the request the worker is handling, which onStartCommand compares with a cancel
     * request's URL.
     */
    private volatile String downloadUrl;
    /**
     * TIMESTAMP extra of the running request, 0 when absent.
     */
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Listener of the latest download, kept so a cancel or onDestroy can flag it while Downloader
     * is running.
     */
    BroadcastProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when url or toPath is null or an IOException occurred. An
     * IOException is broadcast as ERROR here. With overwrite false and an existing target, nothing
     * is fetched.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File file = null;
        if (url != null && toPath != null) {
            File target = new File(toPath);
            // A directory gets a file name guessed from the URL, e.g. a URL ending in
            // /docs/report.pdf downloads to report.pdf inside it.
            if (target.isDirectory()) {
                String fileName = URLUtil.guessFileName(url, null, null);
                if (fileName == null) {
                    // This exception is outside the IOException catch, so it propagates out of
                    // onHandleIntent without an ERROR broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                target = new File(target, fileName);
            }
            if (overwrite || !target.exists()) {
                // A full Wi-Fi lock keeps the Wi-Fi radio active for the length of the transfer.
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String absolutePath = target.getAbsolutePath();
                    Intent broadcast = new Intent();
                    // DOWNLOADING is sent before the transfer begins, with the resolved absolute
                    // path.
                    broadcast.setAction("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (sourceIntent != null) {
                        broadcast.putExtras(sourceIntent.getExtras());
                    }
                    broadcast.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", url);
                    broadcast.putExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH", absolutePath);
                    localBroadcastManager.sendBroadcast(broadcast);
                    // Each download gets a fresh listener holding a copy of the source intent,
                    // stored in the field so a cancel can reach it.
                    progressListener = new BroadcastProgressListener(url, new Intent(sourceIntent));
                    Downloader.download(url, target, acceptHeader, unacceptableMimeTypes, progressListener);
                    // Reached only when download returns without an IOException.
                    file = target;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(url, e.getMessage(), sourceIntent);
                } finally {
                    // isHeld guards against releasing a lock whose acquire failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                // An existing file with overwrite false is reported as downloaded.
                file = target;
            }
        }
        return file;
    }

    /**
     * Unlike DOWNLOADING, this copies extras with putExtras(Intent), taking them from the source
     * intent directly.
     */
    private void broadcastCancelled(String url, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent);
        }
        broadcast.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", url);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String url, String errorMessage, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent);
        }
        broadcast.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", url);
        // The message may be null when the exception carries none.
        broadcast.putExtra("com.mivorio.dev842139.app1023827.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so a download still running on the worker, and its listener, see the
        // service as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is handled in onStartCommand; its queued copy is ignored here.
        if ("com.mivorio.dev842139.app1023827.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts so onStartCommand can match cancel requests against
        // them while it runs.
        this.downloadUrl = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev842139.app1023827.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev842139.app1023827.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app1023827.extra.OVERWRITE", true);
        // Without a URL or path no download is tried; the ERROR broadcast may carry a null
        // FROM_URI.
        if (this.downloadUrl == null || toPath == null) {
            broadcastError(this.downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(this.downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancel wins: even a completed file is then reported as CANCELLED.
        if (this.cancelled) {
            broadcastCancelled(this.downloadUrl, intent);
        } else if (downloadedFile != null) {
            String absolutePath = downloadedFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", this.downloadUrl);
            broadcast.putExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH", absolutePath);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel acts at once instead of waiting
            // in the queue behind the download.
            if (action != null && action.equals("com.mivorio.dev842139.app1023827.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI");
                long requestTimestamp = intent.getLongExtra("com.mivorio.dev842139.app1023827.extra.TIMESTAMP", 0L);
                // A cancel request older than the running download does not apply to it.
                boolean appliesToCurrent = requestTimestamp == 0L || this.timestamp == 0L || requestTimestamp >= this.timestamp;
                // A null URL cancels whatever is running, while an empty one never matches.
                // Example: running timestamp 200, a cancel for the same URL with 150 is ignored,
                // and one with 250 or 0 applies.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.downloadUrl) && appliesToCurrent)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.downloadUrl, intent);
                    // stopSelf ends the service; onDestroy then sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, still goes to the base class, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts for one URL, sent through the outer
     * service's localBroadcastManager.
     */
    final class BroadcastProgressListener implements Downloader.ProgressListener {
        /**
         * Set from onStartCommand or onDestroy; once true, onProgress stops broadcasting.
         */
        boolean cancelled;
        private String url;
        private Intent sourceIntent;
        private long totalBytes;

        BroadcastProgressListener(String url, Intent sourceIntent) {
            this.url = url;
            this.sourceIntent = sourceIntent;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB.
        @Override
        public final int getProgressInterval() {
            double total = this.totalBytes;
            // Example: a 100 MiB total (104857600 bytes) gives 5242880. A 10 MiB total gives
            // 524288, which is raised to 2097152, as is a total of 0.
            return Math.max((int) (total * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!this.cancelled) {
                Intent intent = this.sourceIntent;
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", this.url);
                broadcast.putExtra("com.mivorio.dev842139.app1023827.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.mivorio.dev842139.app1023827.extra.TOTAL_BYTES", this.totalBytes);
                localBroadcastManager.sendBroadcast(broadcast);
            }
            // Returns true after a cancel, reporting it back to the caller.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used by getProgressInterval and the TOTAL_BYTES extra, and stays 0 until this is
            // called.
            this.totalBytes = totalBytes;
        }
    }
}
