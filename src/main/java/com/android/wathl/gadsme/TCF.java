package com.android.wathl.gadsme;

public class TCF {
    /**
     * Always returns an empty string, never null.
     */
    public static String getConsentString() {
        return "";
    }

}
