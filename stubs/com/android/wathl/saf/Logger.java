// Stand-in for an outside logging helper: d() logs at debug level.
package com.android.wathl.saf;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("Logger", message);
    }
}
