package com.mivorio.dev842139.app1023827;

final class TrackLoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio584939 audio;
    final AudioItem item;

    TrackLoadListener(Audio584939 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistItem result) {
        audio.handleSuccess(item, result);
    }

    @Override
    public final void onError(String filename, int errorCode) {
        // Only these two codes record the failed file; any other error is ignored here.
        if ((errorCode == -3) || (errorCode == -1)) {
            audio.failedFilename = filename;
        }
    }
}
