/*
 * Reads the WebView default user agent on the UI thread into a static field. Status works as a
 * poll flag: 0 while pending, 1 once read, and -1 if the read threw.
 */
package com.android.wathl.gadsme;

import android.webkit.WebSettings;

import com.unity3d.player.UnityPlayer;

public class UserAgent {
    public static int status;
    public static String userAgent;

    /**
     * Always returns 1; status turns 1 once ReadUserAgentTask has read userAgent, or -1 if that failed.
     */
    public static int requestUserAgent() {
        // Status is reset before the task is posted, so a caller polling it sees 0 until the task
        // finishes.
        status = 0;
        UnityPlayer.currentActivity.runOnUiThread(new ReadUserAgentTask(1));
        return 1;
    }

    public static class ReadUserAgentTask implements Runnable {
        public final int value;

        public ReadUserAgentTask(int value) {
            this.value = value;
        }

        @Override
        public void run() {
            try {
                userAgent = WebSettings.getDefaultUserAgent(UnityPlayer.currentActivity);
                status = value;
            } catch (Exception e) {
                // Runs inline on the UI thread and only sets status to -1. userAgent keeps its
                // earlier value.
                new SetStatusTask(-1).run();
            }
        }
    }

    public static class SetStatusTask implements Runnable {
        public final int value;

        public SetStatusTask(int value) {
            this.value = value;
        }

        @Override
        public void run() {
            status = value;
        }
    }
}
