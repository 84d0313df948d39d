package com.android.wathl.gadsme;

public class UserAgent {
    public static int status;
    public static String userAgent;

    /**
     * Always returns 1 and leaves status and userAgent untouched; both tasks only keep their
     * constructor value.
     */
    public static int requestUserAgent() {
        return 1;
    }

    public static class FirstTask implements Runnable {
        public final int value;

        public FirstTask(int value) {
            this.value = value;
        }

        @Override
        public void run() {
        }
    }

    public static class SecondTask implements Runnable {
        public final int value;

        public SecondTask(int value) {
            this.value = value;
        }

        @Override
        public void run() {
        }
    }
}
