/*
 * Looks up the device advertising ID on a background thread and sends it to the GotAdvertisingID
 * method of the named Unity object. Google Play Services is tried first. If that yields no ID, the
 * system settings are read instead. Neither path sends anything while ad tracking is limited. At
 * most one failure is logged, and only from the settings path.
 */
package com.zenmetra.webview;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class ZenmetraAdvertiserWrapper {

    public static void determineAdvertisingInfo(final String zenmetraManagerName) {
        // getAdvertisingIdInfo blocks and throws if called on the main thread, so the lookup runs
        // on the AsyncTask pool.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // UnityPlayer.currentActivity must be set when the task runs.
                Context context = UnityPlayer.currentActivity.getApplicationContext();
                boolean adInfoSent = false;
                String error = null;

                try {
                    // Try using Google Play Services Library first, if that's present
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // With tracking limited, no ID is sent and adInfoSent stays false, so the
                    // settings path runs next.
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        String advertisingId = adInfo.getId();
                        UnityPlayer.UnitySendMessage(zenmetraManagerName, "GotAdvertisingID", advertisingId);
                        adInfoSent = true;
                    }
                } catch (IOException e) {
                    error = "Failed to get advertising id (IOException): " + e.getMessage();
                } catch (GooglePlayServicesNotAvailableException e) {
                    error = "Failed to get advertising id (GooglePlayServicesNotAvailableException): " + e.getMessage();
                } catch (GooglePlayServicesRepairableException e) {
                    error = "Failed to get advertising id (GooglePlayServicesRepairableException): " + e.getMessage();
                } catch (java.lang.NoClassDefFoundError e) {
                    // If Google Play Services Library is not present, this exception will happen
                    error = "Failed to get advertising id (NoClassDefFoundError): " + e.getMessage();
                }

                if (!adInfoSent) {
                    // Only the outcome of the settings fallback is reported
                    error = null;
                    try {
                        // Fall back to the ad id in the system settings unless ad tracking is limited
                        ContentResolver contentResolver = context.getContentResolver();
                        // getInt without a default throws SettingNotFoundException when the key is
                        // absent, which ends the fallback.
                        boolean isOptedOut = Settings.Secure.getInt(contentResolver, "limit_ad_tracking") != 0;

                        if (!isOptedOut) {
                            String sId = Settings.Secure.getString(contentResolver, "advertising_id");
                            // getString returns null for a missing setting, and that null is sent
                            // as it is.
                            UnityPlayer.UnitySendMessage(zenmetraManagerName, "GotAdvertisingID", sId);
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        error = "Failed to get advertising id (SettingNotFoundException): " + e.getMessage();
                    }
                }

                // Logged as a warning only; the Unity object gets no message when the lookup
                // fails.
                if (error != null) {
                    Log.w("Unity", error);
                }
            }
        });
    }
}
