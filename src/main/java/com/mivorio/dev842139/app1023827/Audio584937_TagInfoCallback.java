/*
 * Fills Audio584937's track-info fields for one captured AudioItem from a file-info lookup and
 * then shows the info dialog. complete removes dialog 3 and the loading state, and takes the title
 * and description from the item. Artist, album and year come from the result.
 */
package com.mivorio.dev842139.app1023827;

final class Audio584937_TagInfoCallback
  implements FileInfoTask.Callback
{
  final Audio584937 audio;
  final AudioItem item;

  Audio584937_TagInfoCallback(Audio584937 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void complete(AudioItemInfo result)
  {
    this.audio.removeDialog(3);
    this.audio.dismissLoadingState();
    this.audio.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year so the dialog never shows values left from an
    // earlier track.
    if (result != null)
    {
      this.audio.trackInfoArtist = result.artist;
      this.audio.trackInfoAlbum = result.album;
      this.audio.trackInfoYear = result.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Cleared on every call, so no stream text from an earlier track stays in the dialog.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.fillTrackInfoFields();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoView();
    this.audio.showDialog(2);
  }
}
