package com.mivorio.dev842139.app1023827;

import android.widget.Toast;

final class Audio584932_TrackInfoFailedRunnable implements Runnable {
  final Audio584932 outer;

  Audio584932_TrackInfoFailedRunnable(Audio584932 outer) {
    this.outer = outer;
  }

  /**
   * Closes the progress dialog and reports failure with a long toast.
   */
  @Override public final void run() {
    outer.removeDialog(Audio584932.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
