package com.mivorio.dev842139.app1023827;

final class Audio584940$17 implements ExpandCallback {

    final Audio584940 audio;

    final AudioItem audioItem;

    Audio584940$17(Audio584940 audio, AudioItem item) {
        this.audio = audio;
        this.audioItem = item;
    }

    @Override
    public final void onExpanded(ExpandResult result) {
        // A null result leaves artist, title and album empty. Genre is always cleared, and loaded
        // is set before the media info and queue status refresh.
        this.audio.removeDialog(3);
        this.audio.getMediaInfo();
        this.audio.itemId = this.audioItem.itemId;
        if (result != null) {
            this.audio.artist = result.artist;
            this.audio.title = result.title;
            this.audio.album = result.album;
        } else {
            this.audio.artist = "";
            this.audio.title = "";
            this.audio.album = "";
        }
        this.audio.genre = "";
        this.audio.path = this.audioItem.path;
        this.audio.prepareMediaSession();
        this.audio.loaded = true;
        this.audio.updateMediaInfoAndQueueStatus();
        this.audio.showDialog(2);

    }
}
