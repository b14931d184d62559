package com.mivorio.dev842139.app1023827;

import android.widget.Toast;

final class Audio584936$19 implements Runnable {
  final Audio584936 outer;

  Audio584936$19(Audio584936 outer) {
    this.outer = outer;
  }

  /**
   * Closes dialog 3 and reports failure with a long toast.
   */
  @Override public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
