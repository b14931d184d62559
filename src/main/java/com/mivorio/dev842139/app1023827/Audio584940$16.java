package com.mivorio.dev842139.app1023827;

final class Audio584940$16 implements ShoutcastInfoTask.LoadListener {
    final Audio584940 audio;
    final AudioItem audioItem;

    Audio584940$16(Audio584940 audio, AudioItem item) {
        this.audio = audio;
        this.audioItem = item;
    }

    @Override
    public final void onLoaded(final PlaylistItem playlistItem) {

        Audio584940.access$3300(this.audio, this.audioItem, playlistItem);
    }

    @Override
    public final void onError(String error, int httpStatusCode) {
        // Only codes -3 and -1 keep the error message; any other code is ignored here.
        if (httpStatusCode == -3 ||
                httpStatusCode == -1) {
            this.audio.lastError = error;
        }
    }
}
