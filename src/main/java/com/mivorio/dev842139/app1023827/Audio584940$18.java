package com.mivorio.dev842139.app1023827;

final class Audio584940$18 implements Runnable {
    final Audio584940 audio;
    final AudioItem audioItem;

    Audio584940$18(Audio584940 audio, AudioItem item) {
        this.audio = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {

        // Same reset as the expand callback, minus metadata. Here updateMediaInfoAndQueueStatus
        // runs before the fields change and before loaded is set.
        this.audio.removeDialog(3);
        this.audio.getMediaInfo();
        this.audio.updateMediaInfoAndQueueStatus();
        this.audio.itemId = this.audioItem.itemId;
        this.audio.artist = "";
        this.audio.title = "";
        this.audio.album = "";
        this.audio.genre = "";
        this.audio.path = this.audioItem.path;
        this.audio.prepareMediaSession();
        this.audio.loaded = true;
        this.audio.showDialog(2);

    }
}
