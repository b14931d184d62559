package com.mivorio.dev842139.app1023827;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {
    final Audio584939 audio;

    ToastFailureRunnable(Audio584939 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes only the progress dialog; the track info fields are left unchanged.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
