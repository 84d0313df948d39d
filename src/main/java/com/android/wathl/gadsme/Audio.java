package com.android.wathl.gadsme;

import android.content.Context;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

public class Audio {
    public static Object lock = new Object();
    public static float volume;

    /**
     * Queues VolumeTask and does not wait for it, so the return holds whatever volume was
     * last stored; on the UI thread the task runs at once.
     */
    public static float requestAudioVolume() {
        UnityPlayer.currentActivity.runOnUiThread(new VolumeTask());
        synchronized (lock) {
            return volume;
        }
    }

    public static class VolumeTask implements Runnable {
        @Override
        public void run() {
            AudioManager am = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
            int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            synchronized (lock) {
                volume = maxVol > 0 ? (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVol : 0;
            }
        }
    }
}
