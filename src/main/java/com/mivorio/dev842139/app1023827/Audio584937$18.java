package com.mivorio.dev842139.app1023827;

final class Audio584937$18
  implements Runnable
{
  final Audio584937 audio;
  final AudioItem item;

  Audio584937$18(Audio584937 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio584937.access$5300(this.audio);
    // Unlike $17, access$5500 runs before the fields are set; artist, album and genre are always
    // empty.
    Audio584937.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoGenre = "";
    this.audio.trackInfoComment = "";
    this.audio.trackInfoUrl = this.item.url;
    Audio584937.access$5100(this.audio);
    this.audio.trackInfoRequested = true;
    this.audio.showDialog(2);
  }
}
