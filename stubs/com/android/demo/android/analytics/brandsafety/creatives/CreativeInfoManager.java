// Stand-in for an outside brand-safety (ad monitoring) hook: records nothing and hands responses back.
package com.android.demo.android.analytics.brandsafety.creatives;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class CreativeInfoManager {
    public static void onResourceLoaded(String sdk, WebView view, String url) {
    }

    public static WebResourceResponse onWebViewResponseWithHeaders(String sdk, WebView view, WebResourceRequest request,
            WebResourceResponse response) {
        return response;
    }
}
