package com.mivorio.dev842139.app1023827;

final class Audio584936$18 implements Runnable {
  final Audio584936 outer;
  final AudioItem item;

  Audio584936$18(Audio584936 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Fallback that shows track info without expansion data. Artist, album, year and Shoutcast
   * fields are always empty.
   */
  @Override public final void run() {
    outer.removeDialog(3);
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
    outer.showDialog(2);
  }
}
