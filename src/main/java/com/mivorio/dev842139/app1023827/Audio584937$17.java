package com.mivorio.dev842139.app1023827;

final class Audio584937$17
  implements ExpandCallback
{
  final Audio584937 audio;
  final AudioItem item;

  Audio584937$17(Audio584937 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onExpanded(ExpandResult expandResult)
  {
    this.audio.removeDialog(3);
    Audio584937.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result clears artist, album and genre so the dialog never shows values left from an
    // earlier track.
    if (expandResult != null)
    {
      this.audio.trackInfoArtist = expandResult.artist;
      this.audio.trackInfoAlbum = expandResult.album;
      this.audio.trackInfoGenre = expandResult.genre;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoGenre = "";
    }
    this.audio.trackInfoComment = "";
    this.audio.trackInfoUrl = this.item.url;
    Audio584937.access$5100(this.audio);
    // Set before showDialog(2), which runs last after the track fields are filled.
    this.audio.trackInfoRequested = true;
    Audio584937.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
