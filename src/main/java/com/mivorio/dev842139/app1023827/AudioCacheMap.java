package com.mivorio.dev842139.app1023827;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, keyed by the URI each was downloaded from. It is used from the main
 * thread, from the screens' sync tasks and from the helper services, so every method holds the
 * map's lock; the listeners are called outside it. Past cacheSize items (0 means no limit), the
 * least recently used items that are not in progress are dropped and their kept files deleted.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String fromURI, String toPath, boolean success);
    }

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final int cacheSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int cacheSize, DeleteListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    private static boolean isInProgress(CacheItem item) {
        return item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.pinned = item.pinned;
        result.path = item.path;
        result.status = item.status;
        result.priority = item.priority;
        return result;
    }

    /**
     * Copies the other map's items into this one; where both hold a URI, the other map's item wins.
     */
    public void addAll(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> added = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                added.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
            }
        }
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : added) {
                items.put(entry.getKey(), entry.getValue());
            }
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /**
     * Called with the lock held: removes the least recently used items that are not in progress
     * while the map is over its size, and returns them.
     */
    private List<Map.Entry<String, CacheItem>> trim() {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (cacheSize > 0 && items.size() > cacheSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!isInProgress(entry.getValue())) {
                dropped.add(new AbstractMap.SimpleEntry<>(entry));
                iterator.remove();
            }
        }
        return dropped;
    }

    /**
     * Deletes the kept files of dropped items and tells the delete listener of each result.
     */
    private void deleteFiles(List<Map.Entry<String, CacheItem>> dropped) {
        for (Map.Entry<String, CacheItem> entry : dropped) {
            final String fromURI = entry.getKey();
            CacheItem item = entry.getValue();
            if (item.pinned && item.path.length() > 0) {
                final String toPath = new File(getDirectory(), item.path).getAbsolutePath();
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onFileDeleted(fromURI, toPath, success);
                        }
                    }
                }).execute(toPath);
            }
        }
    }

    /**
     * The item's file name if it has one. Otherwise a name made from the URI, with only safe
     * characters, and numbered when an item or a file in the cache directory already has it.
     */
    public synchronized String makeFilename(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        String name = URLUtil.guessFileName(fromURI, null, null).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String filename = name;
        for (int n = 1; isFilenameUsed(filename); n++) {
            filename = base + "-" + n + extension;
        }
        return filename;
    }

    private boolean isFilenameUsed(String filename) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.path)) {
                return true;
            }
        }
        return new File(getDirectory(), filename).exists();
    }

    /**
     * The full path of the item's file, or "" if it has none. A key that is not a held URI and has
     * no ':' is taken as a file name in the cache directory.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = "";
        if (item != null) {
            name = item.path;
        } else if (key.indexOf(':') < 0) {
            name = new File(key).getName();
        }
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    /**
     * The URI of the item whose file has the path's name, or "".
     */
    public synchronized String getUri(String toPath) {
        String name = new File(toPath).getName();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.length() > 0 && name.equals(entry.getValue().path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * "audio" in the app's external files, or in its internal files when there is no external
     * storage; "" when the application cannot be had.
     */
    public String getDirectory() {
        Context context = NetworkState.getApplication();
        if (context == null) {
            return "";
        }
        File directory = context.getExternalFilesDir("audio");
        if (directory == null) {
            directory = new File(context.getFilesDir(), "audio");
        }
        return directory.getAbsolutePath();
    }

    /**
     * The item is kept (pinned); whether its file exists is for the caller to check.
     */
    public synchronized boolean isCached(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null && item.pinned;
    }

    public synchronized boolean isInProgress(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null && isInProgress(item);
    }

    public synchronized boolean hasEntry(String fromURI) {
        return items.containsKey(fromURI);
    }

    /**
     * A copy of the item, or an empty item if the map has none.
     */
    public synchronized CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setItemFlag(String fromURI, boolean pinned) {
        update(fromURI, pinned, null, null, null);
    }

    public void setItemStatus(String fromURI, CacheItem.Status status) {
        update(fromURI, null, null, null, status);
    }

    public void setItemPriority(String fromURI, int priority) {
        update(fromURI, null, null, priority, null);
    }

    public void setItemState(String fromURI, int priority, CacheItem.Status status) {
        update(fromURI, null, null, priority, status);
    }

    public void setItemFilename(String fromURI, String filename) {
        update(fromURI, null, filename, null, null);
    }

    /**
     * Sets the given values, null ones left as they are, on the URI's item, which is made if the
     * map has none. A new item or a changed value is told to the status listener.
     */
    private void update(String fromURI, Boolean pinned, String path, Integer priority, CacheItem.Status status) {
        boolean changed = false;
        CacheItem.Status newStatus;
        List<Map.Entry<String, CacheItem>> dropped = null;
        synchronized (this) {
            CacheItem item = items.get(fromURI);
            if (item == null) {
                item = new CacheItem();
                items.put(fromURI, item);
                dropped = trim();
                changed = true;
            }
            if (pinned != null && item.pinned != pinned) {
                item.pinned = pinned;
                changed = true;
            }
            if (path != null && !path.equals(item.path)) {
                item.path = path;
                changed = true;
            }
            if (priority != null && item.priority != priority) {
                item.priority = priority;
                changed = true;
            }
            if (status != null && item.status != status) {
                item.status = status;
                changed = true;
            }
            newStatus = item.status;
        }
        if (dropped != null) {
            deleteFiles(dropped);
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChange(fromURI, newStatus);
        }
    }

    /**
     * Writes the map as JSON to a temporary file beside the target, then renames it over the
     * target, so a failed write leaves the old file.
     */
    void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("uri", entry.getKey());
                    json.put("path", item.path);
                    json.put("pinned", item.pinned);
                    json.put("status", item.status.name());
                    json.put("priority", item.priority);
                    array.put(json);
                }
            }
            JSONObject root = new JSONObject();
            root.put("v", 1);
            root.put("items", array);
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(root.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to rename " + temp + " to " + file);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads a map written by writeTo. An unknown status reads as NONE, and DOWNLOADING as QUEUED,
     * because the download it stood for has ended with the process that ran it; the screens queue
     * QUEUED items again.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = json.optString("path", "");
                item.pinned = json.optBoolean("pinned");
                item.priority = json.optInt("priority");
                try {
                    item.status = CacheItem.Status.valueOf(json.optString("status"));
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.Status.NONE;
                }
                if (item.status == CacheItem.Status.DOWNLOADING) {
                    item.status = CacheItem.Status.QUEUED;
                }
                cacheMap.items.put(json.getString("uri"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        return cacheMap;
    }
}
