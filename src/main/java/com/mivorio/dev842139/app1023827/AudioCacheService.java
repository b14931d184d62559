/*
 * Keeps an in-memory cache of audio files keyed by source URI and runs downloads, loads and saves
 * of that cache through separate helper services, following their progress through local broadcast
 * receivers. The active map lives in cacheMap and is also registered in a static process-wide
 * table under the name of its backing file; the saver and loader are started with only that file
 * name. Each download raises an active-download counter and the foreground notification, and each
 * way it can end counts the counter down; at zero, unsaved changes are saved and the service
 * leaves the foreground. Changes count as unsaved while lastChangeTime, stamped by status changes,
 * loads and merges, is later than lastSaveTime, stamped when the saver confirms. Results reach
 * clients as local broadcasts under the AudioCache action names.
 */
package com.mivorio.dev842139.app1023827;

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

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Shared by every instance in the process and keyed by cache file name. It is created on the
     * first put, so until then it is null and getCacheMap returns null for any name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file the active cacheMap is saved to and loaded from. Empty means none has been
     * selected yet, which selectCache treats as adopting the current map under the new name rather
     * than saving it first.
     */
    private String currentFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Number of downloads holding the foreground notification. It is raised once per non-pending
     * downloadFile call and lowered by decrementActive on each way a download ends.
     */
    private int activeDownloads;

    /**
     * Every call counts one more download, even when the notification is already showing;
     * startForeground with the same id replaces the notification shown.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * When the last active download ends, pending changes are saved before foreground state is
     * dropped. The clamp to zero keeps an extra end report from driving the count negative, which
     * would make the next download's end leave the service in the foreground.
     */
    private void decrementActive() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A null map removes the entry for that name; a null or empty name is ignored, so nothing can
     * be registered under an empty currentFile.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, and before any map has been
     * put.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Sets a "notfound_" flag for the name in the private "AudioCacheService" preferences;
     * isMarkedNotFound reads it so mergeAndDeleteCache never starts another load for that name.
     * apply writes asynchronously, but the in-memory preferences see the flag at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name the saver is working on. A second save request for the same name is dropped until
     * SAVED, CANCELLED or ERROR for it arrives, and results naming any other file are ignored by
     * the saver receiver.
     */
    private String savingFile;

    /**
     * The map is registered under the name first, since the saver intent carries only the name.
     * Example: two calls for "a" in a row start one save; a call for "b" while "a" is saving
     * replaces savingFile, so the later SAVED for "a" is ignored and does not stamp lastSaveTime.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev842139.app1023827.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Name the loader is working on; guards repeat loads and filters loader results in the same
     * way savingFile does for saves.
     */
    private String loadingFile;

    /**
     * Starts the loader with a plain startService, unlike the saver. A repeat request for the name
     * already loading is ignored, and a queued load for the same name is cleared because this call
     * covers it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app1023827.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Stamped by status changes, loads and merges; compared with lastSaveTime, which is stamped
     * only when the saver reports SAVED for the file it was given.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Attached to every map this service makes current; turns a map's delete result into a DELETED
     * broadcast or an error broadcast carrying the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromURI, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromURI, toPath);
            } else {
                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initialisation runs before onCreate, so a map exists from construction; onCreate
     * replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Every status change in the current map passes through here: the time stamp marks unsaved
     * changes for hasUnsavedChanges, then clients get a broadcast, then the optional
     * statusListener is called.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChange(String fromURI, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromURI, status);
            if (statusListener != null) {
                statusListener.onStatusChange(fromURI, status);
            }
        }
    };

    /**
     * Extra listener called after each status broadcast; null means it is skipped.
     */
    private StatusListener statusListener;

    /**
     * If no map is registered for the filename, the current map (a fresh one unless
     * mergeAndDelete) is registered under it and a load is started. When that load's LOADED
     * arrives for the current file, this method runs again with mergeAndDelete true. If the
     * registered map has been replaced by then, entries added to the interim map are merged into
     * it.
     */
    private void setCurrentFile(String filename, boolean mergeAndDelete) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Without mergeAndDelete a fresh map is used, so the previous file's entries are not
            // registered under the new name; with it the interim map is kept, so entries added
            // before the load finishes are not lost.
            if (!mergeAndDelete || cacheMap == null) {
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            cacheMap.statusListener = statusBroadcaster;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            // A map found in the table may lack this service's listeners, so they are attached
            // before it becomes current; otherwise its status changes would neither broadcast nor
            // stamp lastChangeTime.
            map.deleteListener = deleteListener;
            map.statusListener = statusBroadcaster;
            if (mergeAndDelete && cacheMap != null && map != cacheMap) {
                map.addAll(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, after the map under this name is registered, so currentFile and cacheMap refer
        // to the same file.
        currentFile = filename;
    }

    /**
     * Returns false for a null or empty name or when the flag was never set.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Saves only if a change was stamped after the last confirmed save; the saver itself still
     * skips a name it is already saving.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * The status travels as its enum name and the URI under the FILE extra, unlike the FROM_URI
     * extra of the other item broadcasts.
     */
    private void broadcastStatusChange(String fromURI, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1023827.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1023827.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1023827.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1023827.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the active map under the current name before the save, so the saver is handed the
     * map actually in use.
     */
    private void saveCurrent() {
        putCacheMap(currentFile, cacheMap);
        saveCache(currentFile);
    }

    /**
     * Example: a change at 1000 and a confirmed save at 1200 give false; a further change at 1300
     * gives true. Cancelled or failed saves do not stamp lastSaveTime, so the changes stay
     * unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * URIs whose download this service started or that the downloader reported as DOWNLOADING. Set
     * back to null when it empties, so isPending and removePending must allow null.
     */
    private Set<String> pendingDownloads;

    private void addPending(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    /**
     * Built once and reused; each download start and progress update mutates the same builder
     * before build. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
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
     * Each item setter delegates to the current map and does nothing when there is none, as after
     * onDestroy.
     */
    @Override
    public void setItemFlag(String fromURI, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(fromURI, pinned);
        }
    }

    @Override
    public void setItemStatus(String fromURI, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromURI, status);
        }
    }

    @Override
    public void setItemPriority(String fromURI, int priority) {
        if (cacheMap != null) {
            cacheMap.setItemPriority(fromURI, priority);
        }
    }

    @Override
    public void setItemState(String fromURI, int priority, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemState(fromURI, priority, status);
        }
    }

    /**
     * Always saves the current map, whatever name is given, so the name decides only where it is
     * written.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The name must be non-null. Example: with currentFile "" selecting "a" keeps the interim map
     * and registers it under "a"; with currentFile "a", selecting "b" saves "a" first, then uses
     * the map registered for "b" or starts a fresh one and loads it. With no map the save is
     * skipped.
     */
    @Override
    public void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                } else {
                    saveCurrent();
                }
            }
            setCurrentFile(filename, false);
        }
    }

    @Override
    public void mergeAndDeleteCache(String filename) {
        // Skips the current file and names already flagged not found. The loader's LOADED or
        // FILE_NOT_FOUND for this request carries MERGE_AND_DELETE, which routes it to the merge
        // branch of the loader receiver.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app1023827.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev842139.app1023827.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Name of a cache file to load once the running save finishes; cleared when that load starts
     * or completes.
     */
    private String queuedFile = "";

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Drops the set once empty so the next addPending starts a new one.
     */
    private void removePending(String fromURI) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromURI);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Returns true if the URI is already pending, is already cached on disk, or a download was
     * started. Returns false with no map, an empty URI or no network. A pending URI returns before
     * the counter is touched; the other returns that start no download count it down again.
     */
    @Override
    public boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URI returns before the counter is raised, so a repeated request does
        // not need a second end report.
        if (isPending(fromURI)) {
            return true;
        }
        // Raised before any checks so that every path below that starts no download can lower it
        // again with decrementActive.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // With overwrite set the cache check is skipped; a cached entry whose file no longer
            // exists falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(fromURI)) {
                String path = cacheMap.getPath(fromURI);
                if (new File(path).exists()) {
                    cacheMap.setItemStatus(fromURI, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromURI, path);
                    decrementActive();
                    return true;
                }
            }

            if (NetworkState.isAvailable()) {
                cacheMap.setItemStatus(fromURI, CacheItem.Status.QUEUED);
                //noinspection ResultOfMethodCallIgnored
                new File(cacheMap.getDirectory()).mkdirs();
                // The new file name is stored on the item before getPath is read for TO_PATH
                // below.
                String filename = cacheMap.makeFilename(fromURI);
                cacheMap.setItemFilename(fromURI, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", fromURI);
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH", cacheMap.getPath(fromURI));
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY", autoplay);
                // Tells the receivers which cache file the request belongs to, so results arriving
                // after a switch can be told apart from those for the current file.
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always sent OVERWRITE false, whatever the overwrite argument
                // was.
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // The downloader is given an audio accept header and a list holding text/html as
                // an unacceptable type.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev842139.app1023827.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Marked pending only after the request is sent; the counter stays raised until a
                // CANCELLED, ERROR or DOWNLOADED report for this URI arrives.
                addPending(fromURI);
                return true;
            }
        }
        decrementActive();
        return false;
    }

    @Override
    public boolean queueDownload(String fromURI) {
        // A queued download is a plain download that reuses a cached file, with no autoplay.
        return downloadFile(fromURI, false, false, null);
    }

    @Override
    public void cancelDownload(String fromURI) {
        // Only QUEUED or DOWNLOADING items are cancelled; the counter and pending set are not
        // touched here but when the downloader's CANCELLED report arrives.
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromURI);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev842139.app1023827.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", fromURI);
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev842139.app1023827.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    public boolean deleteCachedFile(final String fromURI) {
        // Requires a map, a non-empty URI, network availability and a cached entry; otherwise
        // returns false.
        if (cacheMap != null && fromURI != null && fromURI.length() > 0
                && NetworkState.isAvailable()
                && cacheMap.isCached(fromURI)) {
            final String toPath = cacheMap.getPath(fromURI);
            // Returns true once accepted, even when the path is empty and nothing is done or the
            // background delete later fails. An existing file is deleted on AsyncFileDeleter and
            // the item reset in its callback; a missing file resets the item at once, without a
            // broadcast.
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setItemFlag(fromURI, false);
                                cacheMap.setItemStatus(fromURI, CacheItem.Status.READY);
                                broadcastDeleted(fromURI, toPath);
                            } else {
                                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                } else {
                    cacheMap.setItemFlag(fromURI, false);
                    cacheMap.setItemStatus(fromURI, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each query delegates to the current map and falls back to an empty item, false or "" when
     * there is none.
     */
    @Override
    public CacheItem getCacheItem(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasEntry(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fromURI);
        }
        return false;
    }

    @Override
    public boolean isInProgress(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.isInProgress(fromURI);
        }
        return false;
    }

    @Override
    public boolean isCached(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromURI);
        }
        return false;
    }

    @Override
    public String getCachePath(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromURI);
        }
        return "";
    }

    @Override
    public String getCacheUri(String toPath) {
        if (cacheMap != null) {
            return cacheMap.getUri(toPath);
        }
        return "";
    }

    @Override
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Sent for downloads finished in the current map and for those completed by the updater for
     * another cache file.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1023827.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1023827.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1023827.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message; the FILE extra is empty, so receivers cannot tell which file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1023827.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1023827.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the channel is low importance, hidden on the lock
        // screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelID, getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Also covers a service object created again after onDestroy set the field to null.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusBroadcaster;
        // Each receiver is registered at most once, guarded by its null field. Resetting
        // savingFile and loadingFile on registration keeps a stale name from blocking the first
        // save or load.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1023827.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1023827.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1023827.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1023827.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app1023827.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app1023827.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1023827.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1023827.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1023827.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1023827.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can change state while the service
        // tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of unsaved changes while cacheMap is still set; the SAVED result is no
        // longer received, so lastSaveTime is not stamped.
        saveIfChanged();
        // The map stays in the static table, so its listeners are detached to keep it from calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START and SET_ITEM do nothing beyond getting
        // the service started.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev842139.app1023827.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev842139.app1023827.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FILENAME");
            // An empty or missing name falls back to the current file.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change was stamped after the
            // last confirmed save.
            if (!intent.getBooleanExtra("com.mivorio.dev842139.app1023827.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev842139.app1023827.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev842139.app1023827.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev842139.app1023827.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app1023827.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY_INTENT");
            downloadFile(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev842139.app1023827.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI");
            deleteCachedFile(fromURI);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless other
        // start requests are pending.
        return START_NOT_STICKY;
    }

    /**
     * Handles the saver's results for the name in savingFile and ignores others. Each of SAVED,
     * CANCELLED and ERROR frees savingFile and starts any queued load, but only SAVED stamps
     * lastSaveTime, so after a cancel or error the changes stay unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev842139.app1023827.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1023827.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1023827.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

        /**
         * Sent only after the saver confirms the file it was given.
         */
        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app1023827.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app1023827.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev842139.app1023827.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merged = false;
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app1023827.extra.MERGE_AND_DELETE", false)) {
                        // A merge naming the current file is ignored. If no map is registered
                        // under the merged name, nothing is merged and no LOADED is broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusBroadcaster;
                                if (map != cacheMap && cacheMap != null) {
                                    // The loaded map absorbs the current entries and then replaces
                                    // the current map under currentFile, so the merged result is
                                    // saved under the current name, not the merged one.
                                    map.addAll(cacheMap);
                                }
                                cacheMap = map;
                                putCacheMap(currentFile, cacheMap);
                                // The merged file in the app's private files directory is deleted
                                // in the background, flagged not found and dropped from the table,
                                // so it is neither loaded nor merged again.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result of deleting the merged file is ignored.
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped so that the next saveIfChanged writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only a load for the current file is adopted; setCurrentFile with true
                        // keeps the loaded map and merges entries added while loading. A load for
                        // a file that was switched away from is ignored.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1023827.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                // Only a cancel for the file being loaded is reported.
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev842139.app1023827.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                // For a merge a missing file is only flagged so it is not tried again; a null name
                // leaves nothing flagged. For a normal load it is reported as an error.
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app1023827.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev842139.app1023827.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app1023827.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge file are dropped silently.
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one. KEY holds the source URI and PATH
     * the local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1023827.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped without affecting the
                                // download result.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Either way clients hear of the download; only a URI this service still
                    // counted as pending lowers the counter, so a report for an unknown URI cannot
                    // end the foreground state early.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementActive();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev842139.app1023827.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results only settle the pending set and counter; no broadcast
                // is sent to clients here.
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            } else if ("com.mivorio.dev842139.app1023827.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * The AUDIO_CACHE_FILENAME extra echoes the cache file named in the request. Reports for
     * another file are still applied to the current map when it shows the URI in progress, so a
     * download shared by both files keeps its status.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = filename != null && filename.equals(currentFile);
            if ("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // DOWNLOADING also marks the URI pending, so its later end report lowers the
                    // counter even when this service did not start the request.
                    if (isCurrentFile || cacheMap.isInProgress(fromURI)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH");
                        cacheMap.setItemStatus(fromURI, CacheItem.Status.DOWNLOADING);
                        addPending(fromURI);
                        broadcastDownloading(fromURI, toPath);
                    }
                }
            }
            if ("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.isInProgress(fromURI)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH");
                        cacheMap.setItemFlag(fromURI, true);
                        cacheMap.setItemStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1023827.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Captured before removePending clears the URI; downloads for the current
                        // file always count down, since the clamp in decrementActive keeps an
                        // extra decrement harmless.
                        boolean pending = isCurrentFile || isPending(fromURI);
                        removePending(fromURI);
                        broadcastDownloaded(fromURI, toPath);
                        if (pending) {
                            decrementActive();
                        }
                    }
                    // A download for another cache file is handed to AudioCacheUpdater to record
                    // it in that file; when the current map also showed it in progress, it is
                    // recorded in both. All three names must be non-empty.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromURI != null && !fromURI.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev842139.app1023827.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the downloader report is copied, then the cache
                                // file name, KEY and PATH are set for the updater.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev842139.app1023827.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev842139.app1023827.extra.KEY", fromURI);
                            updateIntent.putExtra("com.mivorio.dev842139.app1023827.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.isInProgress(fromURI)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev842139.app1023827.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev842139.app1023827.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH");
                        String name = "";
                        if (toPath != null) {
                            // Keeps the part after the last separator for the notification text.
                            // Example: "/data/x/a.mp3" gives "a.mp3"; a path with only backslashes
                            // such as "c:\\x\\b.ogg" gives "b.ogg"; "c.mp3" stays as it is.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                name = toPath.substring(pos + 1);
                            } else {
                                name = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build()
                                ;
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.isInProgress(fromURI)) {
                        // The status change reaches clients through statusBroadcaster; the counter
                        // is lowered only for the current file or a pending URI.
                        cacheMap.setItemStatus(fromURI, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPending(fromURI)) {
                            removePending(fromURI);
                            decrementActive();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1023827.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.isInProgress(fromURI)) {
                        cacheMap.setItemStatus(fromURI, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1023827.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded when present; otherwise a generic
                        // error without a message is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromURI, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromURI)) {
                            removePending(fromURI);
                            decrementActive();
                        }
                    }
                }
            }
        }

        /**
         * Tells clients that a download for this URI has begun, with the path it is being written
         * to.
         */
        private void broadcastDownloading(String fromURI, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app1023827.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app1023827.extra.FROM_URI", fromURI);
            intent.putExtra("com.mivorio.dev842139.app1023827.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
