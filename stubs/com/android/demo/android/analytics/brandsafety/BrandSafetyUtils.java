// Stand-in for an outside brand-safety (ad monitoring) hook: nothing to report here.
package com.android.demo.android.analytics.brandsafety;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class BrandSafetyUtils {
    public static void onWebViewReceivedError(String sdk, WebView view, int errorCode, String description, String failingUrl) {
    }

    public static void onShouldOverrideUrlLoading(String sdk, WebView view, WebResourceRequest request, boolean result) {
    }
}
