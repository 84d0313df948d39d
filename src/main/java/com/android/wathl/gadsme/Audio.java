package com.android.wathl.gadsme;

import com.unity3d.player.UnityPlayer;

public class Audio {
    public static Object lock = new Object();
    public static float volume;

    /**
     * Only queues VolumeTask and does not wait for it, so the return holds whatever volume was
     * last stored.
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
        }
    }
}
