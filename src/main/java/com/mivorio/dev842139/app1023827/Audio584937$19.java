package com.mivorio.dev842139.app1023827;

import android.widget.Toast;

final class Audio584937$19
  implements Runnable
{
  final Audio584937 audio;

  Audio584937$19(Audio584937 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first; the toast uses the long duration.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
