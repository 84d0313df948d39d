/*
 * Offers static hooks whose bodies do nothing. isActive always reports false, getVersion returns
 * an empty string, and the private constructor blocks instances.
 */
package com.android.demo88.omid.library.odeeoio;

import android.content.Context;

public final class Omid {

    private Omid() {
        // Static access only.
    }

    public static void activate(final Context context) {}

    public static void updateLastActivity() {}

    public static boolean isActive() {
        return false;
    }

    public static String getVersion() {
        return "";
    }
}
