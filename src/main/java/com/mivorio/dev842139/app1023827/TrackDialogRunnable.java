package com.mivorio.dev842139.app1023827;

final class TrackDialogRunnable implements Runnable {
    final Audio584939 audio;
    final AudioItem item;

    TrackDialogRunnable(Audio584939 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no expanded result is available: only the title and URL are filled in.
        audio.removeDialog(3);
        audio.removeExpander();
        audio.updateStatusBar();

        // The other fields are cleared so that nothing from an earlier track is shown.
        audio.infoTitle = item.title;
        audio.infoName = "";
        audio.infoGenre = "";
        audio.infoStreamUrl = "";
        audio.infoComment = "";
        audio.infoUrl = item.url;

        audio.generatePlaylist();
        audio.infoAvailable = true;
        audio.showDialog(2);
    }
}
