package com.mivorio.dev842139.app1023827;

final class Audio584932_PlainTrackInfoRunnable implements Runnable {
  final Audio584932 outer;
  final AudioItem item;

  Audio584932_PlainTrackInfoRunnable(Audio584932 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Fallback that shows track info without tag data. Artist, album, year and Shoutcast
   * fields are always empty.
   */
  @Override public final void run() {
    outer.removeDialog(Audio584932.GETTING_TRACK_INFO_DIALOG);
    outer.dismissLoadingState();
    outer.prepareTrackInfoView();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.fillTrackInfoFields();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio584932.TRACK_INFO_DIALOG);
  }
}
