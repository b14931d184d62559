/*
 * Removes dialog 3 and the loading state, then shows dialog 2 for the captured item without tag
 * data. Only the title and description come from the item.
 */
package com.mivorio.dev842139.app1023827;

final class Audio584937_PlainTrackInfoRunnable
  implements Runnable
{
  final Audio584937 audio;
  final AudioItem item;

  Audio584937_PlainTrackInfoRunnable(Audio584937 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.dismissLoadingState();
    // Unlike Audio584937_TagInfoCallback, prepareTrackInfoView runs before the fields are set; artist, album and year are always
    // empty.
    this.audio.prepareTrackInfoView();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // fillTrackInfoFields runs only after all six fields are set, so it sees this item's values.
    this.audio.fillTrackInfoFields();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
