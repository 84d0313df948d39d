/*
 * Fetches the device advertising id on a one-shot background thread and passes it to native code
 * through Plugin.SendMessage on the UI thread, tagged with the request id that the caller got at
 * once. Each request owns one AtomicBoolean, shared by its Result task and its UiDispatcher
 * fallback, so only the first of them to run sends anything. When limit ad tracking is on, or the
 * read throws, the id sent is empty.
 */
package com.android.wathl.gadsme;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdvertisingIdentifier {

    public static int identifier;

    /**
     * Returns the next request id at once; the ad id comes later through Plugin.SendMessage.
     */
    public static int requestIdentifier() {
        // Pre-incremented, so ids start at 1 and each call gets the next one.
        int requestId = ++identifier;
        // Each request gets a fresh single-thread executor, and the runnable shuts it down itself
        // in its finally block.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new ExecutorRunnable(new AtomicBoolean(false), requestId, executor));
        return requestId;
    }

    /**
     * Reads the ad id off the UI thread and answers on it; a failed read is answered empty.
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
            try {
                AdvertisingIdClient.Info info =
                        AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
                // With limit ad tracking on, an empty id is reported in place of the real one.
                String adId = info.isLimitAdTrackingEnabled() ? "" : info.getId();
                UnityPlayer.currentActivity.runOnUiThread(new Result(adId));
            } catch (Exception e) {
                // Runs the dispatcher inline on this worker thread. It posts the empty answer to
                // the UI thread with the same done flag and request id.
                new UiDispatcher(done, requestId).run();
            } finally {
                // No other task is ever given to this executor, so shutting it down lets its
                // thread end once this run returns.
                executor.shutdown();
            }
        }

        /**
         * Inner class, so each Result needs an enclosing ExecutorRunnable.
         */
        public class Result implements Runnable {
            public final String value;

            public Result(String value) {
                this.value = value;
            }

            @Override
            public void run() {
                // The shared flag lets at most one message go out per request id.
                if (done.compareAndSet(false, true)) {
                    Plugin.SendMessage("AdvertisingIdentifier", requestId, value);
                }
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
            UnityPlayer.currentActivity.runOnUiThread(new UiTask());
        }

        public class UiTask implements Runnable {
            @Override
            public void run() {
                if (flag.compareAndSet(false, true)) {
                    Plugin.SendMessage("AdvertisingIdentifier", requestId, "");
                }
            }
        }
    }
}
