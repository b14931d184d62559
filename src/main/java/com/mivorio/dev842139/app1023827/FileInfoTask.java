package com.mivorio.dev842139.app1023827;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's artist, album and year with MediaMetadataRetriever, from a local path (or a
 * file:// uri) or an http(s) uri. The callback always gets an info; a tag that can't be read is "".
 */
public class FileInfoTask extends TrackInfoTask<String, AudioItemInfo> {

    public interface Callback {
        void complete(AudioItemInfo info);
    }

    private final Callback callback;

    public FileInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItemInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            }
            return readInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return readInfo(null);
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItemInfo info) {
        callback.complete(info);
    }

    /**
     * A null retriever gives an info with all three tags "".
     */
    static AudioItemInfo readInfo(MediaMetadataRetriever retriever) {
        return new AudioItemInfo(
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever != null ? retriever.extractMetadata(key) : null;
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
