/*
 * Resolves a lower-case country code for the device. It prefers a geocoded last known location,
 * then the SIM country, then the network country, and last a mapping from the locale's language.
 * getCountryCode may instead request the two location permissions and return empty at once. In
 * that case it registers itself for activity lifecycle callbacks, and the next onActivityResumed
 * re-checks the permissions, computes the code and delivers it through the IFGetCountry callback.
 * statusGetCountrycode links these two calls, so a resume with no pending request only
 * unregisters.
 */
package com.android.wathl.mygame;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DeviceUtil implements Application.ActivityLifecycleCallbacks {
    /**
     * Each constructor sets this, so it holds the most recently built instance.
     */
    public static DeviceUtil Instance;
    private static final String TAG = "mysdk";

    private Activity mActivity;
    /**
     * Receives the deferred result. Only the two-argument constructor sets it.
     */
    private IFGetCountry mCb;

    /**
     * Request code passed to requestPermissions. Nothing here reads the permission result by it;
     * the resume handler re-checks grants directly.
     */
    private static final int ALL_PERMISSIONS_RESULT = 1011;
    private int statusGetCountrycode = 0; //0-none 1-running

    public DeviceUtil(Activity activity, IFGetCountry cb) {
        Instance = this;
        mActivity = activity;
        mCb = cb;
    }

    public DeviceUtil(Activity activity) {
        Instance = this;
        mActivity = activity;
    }

    public void getAdsIdentify() {

    }

    public void onGetAdsIdentify(String adsId) {

    }

    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();

    }

    /**
     * Maps a few language codes to a country code. For example "FA" is lower-cased to "fa" and
     * gives "af". Any other code comes back lower-cased but otherwise unchanged, such as "de"
     * giving "de", and null becomes empty.
     */
    private static String getCountryCodeFromLangCode(String langCode) {
        if (langCode == null) langCode = "";
        try {
            langCode = langCode.toLowerCase();
            switch (langCode) {
                case "vi":
                    return "vn";
                case "ca":
                    return "ad";
                case "ar":
                    return "ae";
                case "fa":
                case "ps":
                    return "af";
                case "sq":
                    return "al";
                case "hy":
                    return "am";
                case "zh-hans":
                    return "cn";
            }
        } catch (Exception e) {
        }
        return langCode;
    }

    /**
     * With req true and a location permission missing, this starts the asynchronous path and
     * returns empty now. Otherwise it answers synchronously. If req is false and a permission is
     * missing, the location lookup is skipped and telephony answers.
     */
    public String getCountryCode(boolean req) {
        // Recomputed on every call and kept in the field, because onActivityResumed walks this
        // same list later.
        permissionsToRequest = permissionsToRequest(permissions);
        if (req && permissionsToRequest.size() > 0) {
            statusGetCountrycode = 1;
            // Clears rejections from an earlier request, so the resume check counts only this one.
            permissionsRejected.clear();
            mActivity.getApplication().registerActivityLifecycleCallbacks(this);
            // Showing the permission dialog pauses the activity, and closing it resumes the
            // activity, which is when onActivityResumed collects the outcome.
            mActivity.requestPermissions(permissionsToRequest.toArray(new String[0]), ALL_PERMISSIONS_RESULT);
            return "";
        }

        String value = permissionsToRequest.size() == 0 ? getCountryCodeFromLocation() : "";
        if (value == null || value.length() == 0)
            value = getCountryCodeFromTelephony(true);
        return value;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            Log.d(TAG, "onActivityResumed");
            // Unregisters first, so each registration is handled on one resume only.
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(
                    this);

            String value;
            if (statusGetCountrycode == 1) {
                statusGetCountrycode = 0;
                for (String perm : permissionsToRequest) {
                    // A permission counts as rejected if it is still not granted when the activity
                    // resumes.
                    if (!hasPermission(perm)) {
                        permissionsRejected.add(perm);
                    }
                }

                // Any permission still missing skips the location lookup.
                if (permissionsRejected.size() == 0) {
                    Log.d(TAG, "per ok");

                    //get country
                    value = getCountryCodeFromLocation();
                    // A null or empty location result falls back to the telephony lookup.
                    if (value == null || value.length() == 0)
                        value = getCountryCodeFromTelephony(true);
                } else {
                    value = getCountryCodeFromTelephony(true);
                }

                mCb.ongetCountry(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(
                        this);
            } catch (Exception e1) {
            }

            // Still answers from telephony when the failure came before the status was cleared.
            if (statusGetCountrycode == 1) {
                statusGetCountrycode = 0;
                String value = getCountryCodeFromTelephony(true);
                if (mCb != null)
                    mCb.ongetCountry(value);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Tries the SIM country, then the network country, then the language mapping. For example,
     * with no SIM, no network country and locale language "vi", the result is "vn".
     */
    private String getCountryCodeFromTelephony(boolean update) {
        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm.getSimCountryIso();
        if (code == null || code.length() == 0)
            code = tm.getNetworkCountryIso();
        if (code == null || code.length() == 0)
            code = getCountryCodeFromLangCode(getLanguageCode());
        // Code is non-null here, because the language fallback never returns null.
        return code.toLowerCase();
    }

    private String getCountryCodeCase2() {
        return "";
    }

    /**
     * Walks every provider, enabled or not, and returns the lower-cased country of the first last
     * known location the Geocoder can place. Any exception, such as a missing permission or a
     * Geocoder failure, is logged and gives an empty result.
     */
    private String getCountryCodeFromLocation() {
        try {
            locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null)
                    continue;
                List<Address> addresses = new Geocoder(mActivity, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0 && addresses.get(0).getCountryCode() != null)
                    return addresses.get(0).getCountryCode().toLowerCase();
            }
        } catch (Exception e) {
            Log.w(TAG, "no location country: " + e);
        }
        return "";
    }

    private static String getCDMACountryIso() {
        return "UA";
    }

    LocationManager locationManager;

    /**
     * The missing subset of permissions. getCountryCode fills it and onActivityResumed reads it
     * again.
     */
    private ArrayList<String> permissionsToRequest = new ArrayList<>();
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION));

    private ArrayList<String> permissionsToRequest(ArrayList<String> wantedPermissions) {
        ArrayList<String> result = new ArrayList<String>();
        for (String perm : wantedPermissions) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }
        return result;
    }

    /**
     * Below API 23, permissions are granted at install, so they are treated as held.
     */
    private boolean hasPermission(String permission) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
