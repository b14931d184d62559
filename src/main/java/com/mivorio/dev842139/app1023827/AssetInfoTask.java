/*
 * Reads the tag data of an asset through MediaMetadataRetriever and hands the result from
 * onPostExecute to the callback given at construction.
 */
package com.mivorio.dev842139.app1023827;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * FileInfoTask for an asset the screen has opened (openFd works for the uncompressed audio
 * assets); the descriptor is closed here.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItemInfo> {
    private final FileInfoTask.Callback callback;

    public AssetInfoTask(FileInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItemInfo doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to the asset's own bytes within the file the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.readInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read yields an item of three nulls rather than no result.
            return new AudioItemInfo(null, null, null);
        } finally {
            // Both the retriever and the descriptor are released on success and on failure alike.
            FileInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItemInfo info) {
        callback.complete(info);
    }
}
