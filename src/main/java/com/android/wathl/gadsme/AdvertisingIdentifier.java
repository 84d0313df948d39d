package com.android.wathl.gadsme;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdvertisingIdentifier {

    public static int identifier;

    /**
     * Always returns 0 and starts no work, so identifier is never written here.
     */
    public static int requestIdentifier() {
        return 0;
    }

    /**
     * run is empty, so the done flag, request id and executor are only stored.
     */
    public static class ExecutorRunnable implements Runnable {
        public final AtomicBoolean done;
        public final int requestId;
        public final ExecutorService executor;

        public ExecutorRunnable(AtomicBoolean done, int requestId, ExecutorService executor) {
            this.done = done;
            this.requestId = requestId;
            this.executor = executor;
        }

        @Override
        public void run() {
        }

        /**
         * Inner class, so each Result needs an enclosing ExecutorRunnable; its run stores nothing.
         */
        public class Result implements Runnable {
            public final String value;

            public Result(String value) {
                this.value = value;
            }

            @Override
            public void run() {
            }
        }
    }

    public static class UiDispatcher implements Runnable {
        public final AtomicBoolean flag;
        public final int requestId;

        public UiDispatcher(AtomicBoolean flag, int requestId) {
            this.flag = flag;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // UnityPlayer.currentActivity must already be set, or this throws
            // NullPointerException.
            UnityPlayer.currentActivity.runOnUiThread(new UiTask());
        }

        public class UiTask implements Runnable {
            @Override
            public void run() {
            }
        }
    }
}
