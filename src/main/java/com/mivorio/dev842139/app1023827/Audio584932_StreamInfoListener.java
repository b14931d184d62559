package com.mivorio.dev842139.app1023827;

final class Audio584932_StreamInfoListener implements ShoutcastInfoTask.LoadListener {
  final Audio584932 outer;
  final AudioItem item;

  Audio584932_StreamInfoListener(Audio584932 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override public final void onLoaded(PlaylistItem info) {
    outer.handleComplete(item, info);
  }

  /**
   * Only error codes -3 and -1 keep the uri in lastBadHtml. Other errors leave it unchanged.
   */
  @Override public final void onError(String uri, int errorCode) {
    // Keep the uri for these error codes
    if (errorCode == -3 || errorCode == -1) {
      outer.lastBadHtml = uri;
    }
  }
}
