package com.Prileto.fullalbum.dnd;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity outer;

    AudioplayerActivity$19(AudioplayerActivity audioplayer) {
        this.outer = audioplayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Closes dialog 3, then shows a long toast saying the track info could not be obtained.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
