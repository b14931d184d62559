package com.mivorio.dev842139.app1023827;

/**
 * Forwards a loaded stream item to Audio584937.showTrackInfo with the captured item.
 */
final class Audio584937_StreamInfoListener
  implements ShoutcastInfoTask.LoadListener
{
  final Audio584937 audio;
  final AudioItem item;

  Audio584937_StreamInfoListener(Audio584937 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(PlaylistItem playlistItem)
  {
    this.audio.showTrackInfo(this.item, playlistItem);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 keep the uri; other errors are ignored.
    if ((code == -3) || (code == -1))
    {
      this.audio.lastBadHtml = uri;
    }
  }
}
