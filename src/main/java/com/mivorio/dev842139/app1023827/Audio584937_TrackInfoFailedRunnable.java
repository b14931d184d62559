/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got, with the screen
 * as context.
 */
package com.mivorio.dev842139.app1023827;

import android.widget.Toast;

final class Audio584937_TrackInfoFailedRunnable
  implements Runnable
{
  final Audio584937 audio;

  Audio584937_TrackInfoFailedRunnable(Audio584937 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
