package com.mivorio.dev842139.app1023827;

final class Audio584937$17
  implements FileInfoTask.Callback
{
  final Audio584937 audio;
  final AudioItem item;

  Audio584937$17(Audio584937 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void complete(AudioItemInfo expandResult)
  {
    this.audio.removeDialog(3);
    this.audio.dismissLoadingState();
    this.audio.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year so the dialog never shows values left from an
    // earlier track.
    if (expandResult != null)
    {
      this.audio.trackInfoArtist = expandResult.artist;
      this.audio.trackInfoAlbum = expandResult.album;
      this.audio.trackInfoYear = expandResult.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.fillTrackInfoFields();
    // Set before showDialog(2), which runs last after the track fields are filled.
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoView();
    this.audio.showDialog(2);
  }
}
