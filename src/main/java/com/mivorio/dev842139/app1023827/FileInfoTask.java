/*
 * Reads a track's tags off the calling thread. doInBackground opens only the first uri and builds
 * an AudioItemInfo through readInfo, and onPostExecute passes it to the callback. readInfo and
 * release are static so other code can use them with its own retriever.
 */
package com.mivorio.dev842139.app1023827;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's artist, album and year with MediaMetadataRetriever. The callback always
 * gets an info; a tag that can't be read is "".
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
            // The empty header map sends the request without extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new AudioItemInfo(null, null, null);
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItemInfo info) {
        callback.complete(info);
    }

    static AudioItemInfo readInfo(MediaMetadataRetriever retriever) {
        return new AudioItemInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Errors on release are only printed, so they never replace the info already returned.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
