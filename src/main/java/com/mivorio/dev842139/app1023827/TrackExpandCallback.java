package com.mivorio.dev842139.app1023827;

final class TrackExpandCallback implements ExpandCallback {
    final Audio584939 audio;
    final AudioItem item;

    TrackExpandCallback(Audio584939 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onExpanded(ExpandResult expandResult) {
        // Clears the progress dialog and expander before filling in the track info.
        audio.removeDialog(3);
        audio.removeExpander();

        audio.infoTitle = item.title;
        // A null result leaves name, genre and stream URL empty rather than holding values from an
        // earlier track.
        if (expandResult != null) {
            audio.infoName = expandResult.name;
            audio.infoGenre = expandResult.genre;
            audio.infoStreamUrl = expandResult.streamUrl;
        }
        else {
            audio.infoName = "";
            audio.infoGenre = "";
            audio.infoStreamUrl = "";
        }
        audio.infoComment = "";
        audio.infoUrl = item.url;

        // The playlist is built and the info marked available before dialog 2 is shown.
        audio.generatePlaylist();
        audio.infoAvailable = true;
        audio.updateStatusBar();
        audio.showDialog(2);
    }
}
