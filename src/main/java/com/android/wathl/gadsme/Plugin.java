/*
 * Declares the native callback that returns answers to the caller by request id.
 */
package com.android.wathl.gadsme;

public class Plugin {

    public static native void SendMessage(String target, int requestId, String identifier);
}
