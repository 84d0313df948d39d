package com.android.wathl.gadsme;

import android.webkit.WebSettings;

import com.unity3d.player.UnityPlayer;

public class UserAgent {
    public static int status;
    public static String userAgent;

    /**
     * Always returns 1; status turns 1 once FirstTask has read userAgent, or -1 if that failed.
     */
    public static int requestUserAgent() {
        status = 0;
        UnityPlayer.currentActivity.runOnUiThread(new FirstTask(1));
        return 1;
    }

    public static class FirstTask implements Runnable {
        public final int value;

        public FirstTask(int value) {
            this.value = value;
        }

        @Override
        public void run() {
            try {
                userAgent = WebSettings.getDefaultUserAgent(UnityPlayer.currentActivity);
                status = value;
            } catch (Exception e) {
                new SecondTask(-1).run();
            }
        }
    }

    public static class SecondTask implements Runnable {
        public final int value;

        public SecondTask(int value) {
            this.value = value;
        }

        @Override
        public void run() {
            status = value;
        }
    }
}
