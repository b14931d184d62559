package com.mivorio.dev842139.app1023827;

import android.widget.Toast;

final class Audio584940$19 implements Runnable {
    final Audio584940 audio;

    Audio584940$19(Audio584940 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first, then reports the failure in a long toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
