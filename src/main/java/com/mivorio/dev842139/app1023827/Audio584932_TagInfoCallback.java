/*
 * Fills the screen's track info fields for the captured item and shows the track info dialog.
 * Title and description come from the item, artist, album and year from the tag result, and
 * Shoutcast is always empty.
 */
package com.mivorio.dev842139.app1023827;

final class Audio584932_TagInfoCallback implements FileInfoTask.Callback {
  final Audio584932 outer;
  final AudioItem item;

  Audio584932_TagInfoCallback(Audio584932 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Replaces the progress dialog with the track info dialog. A null result gives empty artist,
   * album and year, never nulls.
   */
  @Override public final void complete(AudioItemInfo result) {
    outer.removeDialog(Audio584932.GETTING_TRACK_INFO_DIALOG);
    outer.dismissLoadingState();
    outer.trackInfoTitle = item.title;
    if (result != null) {
      outer.trackInfoArtist = result.artist;
      outer.trackInfoAlbum = result.album;
      outer.trackInfoYear = result.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The fields are filled before prepareTrackInfoView runs, the reverse of the order in
    // Audio584932_PlainTrackInfoRunnable.
    outer.fillTrackInfoFields();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoView();
    outer.showDialog(Audio584932.TRACK_INFO_DIALOG);
  }
}
