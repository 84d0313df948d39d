package com.android.wathl.gadsme;

import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

public class TCF {
    /**
     * The consent string stored under IABTCF_TCString; an empty string, never null, when there is none.
     */
    public static String getConsentString() {
        return PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity)
                .getString("IABTCF_TCString", "");
    }

}
