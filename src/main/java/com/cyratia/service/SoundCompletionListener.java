package com.cyratia.service;

import android.media.MediaPlayer;

/**
 * Releases a finished sound. After the last one the music volume saved at start is restored.
 */
final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    final DataService s;

    SoundCompletionListener(DataService s) {
        this.s = s;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
        if (s.mediaPlayer == mp) s.mediaPlayer = null;
        if (--s.playCount <= 0) {
            s.playCount = 0;
            s.audioManager.setStreamVolume(s.streamType, s.savedVolume, 0);
        }
    }
}
