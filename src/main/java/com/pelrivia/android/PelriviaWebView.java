/*
 * Wraps an off-screen WebView that reports page loads, HTTP errors, clicks, crashes and rendered
 * frames to native code through the native callbacks. The constructor builds the view, its
 * settings and its client. LoadData and EvaluateJavascript drive the content, and Touch injects a
 * synthetic tap. CaptureTexture draws the view either into a reused ARGB bitmap or onto an
 * attached WebSurface. SetVisible and Resize keep the view, layoutParams and the cached bitmap in
 * step, and Destroy frees them. Touch and the client callbacks share isLoading and
 * isUnderClickProcessing, which is how navigation during a page load is told apart from a click.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.demo.android.analytics.brandsafety.BrandSafetyUtils;
import com.android.demo.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.android.wathl.saf.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelriviaWebView {
    private WebView webView;
    private Canvas bitmapCanvas;
    private Bitmap bitmap;
    private WebSurface webSurface;
    private Activity mainActivity;
    /**
     * Fixed at construction: true sends frames through OnBitmapCaptured, false draws onto
     * webSurface if one is attached.
     */
    private boolean isCapturingBitmap;
    /**
     * Size of the capture bitmap; Resize updates it and drops the bitmap so the next capture
     * allocates one at the new size.
     */
    private int width;
    private int height;
    private long peer;
    private WebViewClient webViewClient;
    /**
     * Used whenever the view is added to the window manager or resized there; Resize keeps its
     * width and height equal to the fields.
     */
    WindowManager.LayoutParams layoutParams;
    /**
     * True from onPageStarted until onPageFinished; while it is set, handleUrlLoading lets the
     * WebView follow navigations itself instead of reporting a click.
     */
    private boolean isLoading = false;
    /**
     * Ensures OnHtmlLoaded fires at most once per page start.
     */
    private boolean isAlreadyLoaded = false;
    /**
     * Set by Touch before the synthetic tap and cleared when handleUrlLoading reports the
     * resulting navigation as a click.
     */
    boolean isUnderClickProcessing = false;

    public native void Log(String message);
    public native void OnCrashed();
    public native void OnBitmapCaptured(Bitmap bitmap);
    public native void OnEvaluateJavascriptResult(String jsonResult);
    public native void OnReceivedError(int errorCode, String error);
    public native void OnHtmlLoaded();
    public native void OnHtmlLoadedTracked(int bytes, String version);
    public native void OnClicked(String url);

    public void SetWebContentsDebuggingEnabled( boolean enabled )
    {
        // setWebContentsDebuggingEnabled is a static WebView setting, so it affects every WebView
        // in the app, not only this one.
        if ( webView != null )
            WebView.setWebContentsDebuggingEnabled( enabled );
    }

    public PelriviaWebView(Activity mainActivity, final int width, final int height, boolean isCapturingBitmap, final long peer, boolean enableResourceMonitor) {
        this.peer = peer;
        this.mainActivity = mainActivity;
        this.isCapturingBitmap = isCapturingBitmap;
        this.width = width;
        this.height = height;

        // Laid out by hand to the requested size because the view may never be attached to a
        // window, and draw() needs a laid-out size to render into.
        webView = new WebView(this.mainActivity);
        webView.layout(0, 0, width, height);

        WebSettings webSettings = webView.getSettings();
        // Overview mode and wide viewport are off and the scale is fixed at 100 percent, so the
        // page renders at its own size within width by height.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setInitialScale(100);

        // onPageFinished flushes the cookie store after each first finish.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        if (enableResourceMonitor) {
            // Exposed to page scripts as window.resourceMonitor; a report passed to
            // onResourceEvent reaches native code as OnHtmlLoadedTracked.
            webView.addJavascriptInterface(new ResourceMonitorInterface(), "resourceMonitor");
        }

        webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Reset on every navigation so that the next onPageFinished reports OnHtmlLoaded
                // again.
                isLoading = true;
                isAlreadyLoaded = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                isLoading = false;
                super.onPageFinished(view, url);
                // onPageFinished can be called more than once for one page start; only the first
                // call flushes cookies and calls OnHtmlLoaded.
                if (isAlreadyLoaded) {
                    return;
                }
                isAlreadyLoaded = true;
                CookieManager.getInstance().flush();
                OnHtmlLoaded();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only HTTP status errors that come with a response are reported; a 404 with
                // reason phrase Not Found gives code 404 and a message of "Not Found", a newline,
                // then "Url: " and the request URL.
                if (response != null) {
                    int errorCode = response.getStatusCode();
                    String errorMessage = response.getReasonPhrase() + "\nUrl: " + request.getUrl().toString();

                    OnReceivedError(errorCode, errorMessage);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The render process is gone, so the view is destroyed and native code is told
                // through OnCrashed. Returning true tells the system the loss was handled, which
                // keeps the app process from being killed.
                if(webView != null) {
                    webView.destroy();
                }
                OnCrashed();

                return true;
            }

            // Gives shouldOverrideUrlLoading its result. During a page load, navigation proceeds
            // in the view (false). Otherwise the URL counts as a click: it goes to OnClicked and
            // the view stays on its page (true). Clearing isUnderClickProcessing marks the tap
            // from Touch as finished.
            public boolean handleUrlLoading(WebView view, WebResourceRequest request) {
                if (isLoading) {
                    return false;
                }
                isUnderClickProcessing = false;
                OnClicked(request.getUrl().toString());
                
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CreativeInfoManager.onResourceLoaded ( "com.pelrivia", view, url );
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                BrandSafetyUtils.onWebViewReceivedError("com.pelrivia", view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The default response, null, means the view loads normally; CreativeInfoManager
                // receives it, and whatever it returns is what the view uses.
                return CreativeInfoManager.onWebViewResponseWithHeaders( "com.pelrivia", view, request,
                        super.shouldInterceptRequest(view, request));
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                Logger.d("Pelrivia|SafeDK: Execution> Lcom/pelrivia/android/PelriviaWebView$1;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z");
                // The result of handleUrlLoading is passed to BrandSafetyUtils, then returned
                // unchanged.
                boolean result = handleUrlLoading( view, request );
                BrandSafetyUtils.onShouldOverrideUrlLoading("com.pelrivia", view, request, result);
                return result;
            }
        };

        webView.setWebViewClient(webViewClient);

        // The window matches the view's size and takes no focus. Because it is not touch modal,
        // touches outside it pass to the windows below. It is translucent so transparent page
        // areas show through, and with no layout limits it may extend past the screen edges.
        layoutParams = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        // Anchored at the top-left corner of the screen.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

    /**
     * In bitmap mode, the bitmap and canvas are allocated on first use, or again after Resize
     * drops them, and the same bitmap is passed to OnBitmapCaptured each time. Otherwise the view
     * draws onto the attached surface. With neither, nothing is drawn.
     */
    private void CaptureTexture() {
        if(webView == null) {
            return;
        }

        if (isCapturingBitmap) {
            if (bitmap == null) {
                // ARGB_8888 takes 4 bytes per pixel, so 1024 by 512 uses 2 MiB.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            if (bitmapCanvas == null) {
                bitmapCanvas = new Canvas(bitmap);
            }
            webView.draw(bitmapCanvas);
            OnBitmapCaptured(bitmap);
        } else if (webSurface != null) {
            Canvas canvas = webSurface.GetCanvas();
            webView.draw(canvas);
            // Each canvas taken from GetCanvas is handed back through UnlockAndPostCanvas after
            // the draw.
            webSurface.UnlockAndPostCanvas(canvas);
        }
    }

    public void LoadData(final String source, String baseUrl) {
        try {
            // baseUrl sets the origin that relative URLs and scripts resolve against; any
            // exception is reported to native code through Log.
            webView.loadDataWithBaseURL(baseUrl, source, "text/html; charset=utf-8", "UTF-8", null);
        } catch (Exception ex) {
            Log(ex.toString());
        }
    }

    public void EvaluateJavascript(final String script) {
        // The callback runs later on the UI thread with a JSON-encoded result, such as a quoted
        // string or null, which is passed through as it is.
        webView.evaluateJavascript(script, result -> OnEvaluateJavascriptResult(result));
    }

    /**
     * Simulates a tap at view coordinates x,y by feeding a down event and then an up event
     * straight into onTouchEvent. The flag is set first so handleUrlLoading can recognise a
     * navigation the tap causes.
     */
    public void Touch(final int x, final int y) {
        try {
            isUnderClickProcessing = true;

            final long downTime = SystemClock.uptimeMillis();
            // Both events share the same down time and an event time 100 ms later.
            final long eventTime = SystemClock.uptimeMillis() + 100;

            final int metaState = 0;
            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_DOWN,
                    x,
                    y,
                    metaState
            );

            if (webView != null) {
                webView.onTouchEvent(motionEvent);
            }

            motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_UP,
                    x,
                    y,
                    metaState
            );

            if (webView != null) {
                webView.onTouchEvent(motionEvent);
            }
        } catch(Exception ex) {
            Log(ex.toString());
        }
    }

    public void SetVisible(boolean isVisible) {
        // Adding only when detached and removing only when attached keeps repeated calls from
        // failing, since adding a view twice throws.
        if (isVisible && webView.getParent() == null) {
            WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(webView, layoutParams);
        } else if (!isVisible && webView.getParent() != null) {
            WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(webView);
        }
    }

    public void Resize(final int width, final int height) {
        // Laid out directly because the view may be off-window; the window params are also pushed
        // when it is attached.
        webView.layout(0, 0, width, height);

        this.width = width;
        this.height = height;

        // Update the layout parameters
        layoutParams.width = width;
        layoutParams.height = height;
        if (webView.getParent() != null) {
            WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(webView, layoutParams);
        }

        // The old bitmap and its canvas have the wrong size, so they are released; CaptureTexture
        // allocates new ones on its next call.
        if (isCapturingBitmap && bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            bitmapCanvas = null;
        }
    }

    public boolean IsUnderClickProcessing () {
        return isUnderClickProcessing;
    }

    /**
     * Detaches the surface, frees the capture bitmap and destroys the view, only logging any
     * error; the view can't be used afterwards.
     */
    public void Destroy() {
        try {
            webSurface = null;
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                bitmapCanvas = null;
            }

            if (webView != null) {
                webView.destroy();
            }
        } catch (Exception ex) {
            Log.e("PelriviaWebView", "Error during Destroy: " + ex.getMessage());
        }
    }

    public void AttachWebSurface(WebSurface web){
        webSurface = web;
    }

    /**
     * The last pelriviaEnv seen is kept across calls, so a later report without it still carries
     * the earlier value.
     */
    private class ResourceMonitorInterface {
        private String storedPelriviaEnv = null;

        @JavascriptInterface
        public void onResourceEvent(String data) {
            try {
                JSONObject jData = new JSONObject(data);

                if (jData.has("pelriviaEnv")) {
                    storedPelriviaEnv = jData.getString("pelriviaEnv");
                }

                // A report without jsLibraries only updates the stored environment and sends
                // nothing to native code.
                if (!jData.has("jsLibraries")) {
                    Log.e("ResourceMonitor", "No jsLibraries data found!");
                    return;
                }
                JSONArray libraries = jData.getJSONArray("jsLibraries");
                double totalSize = 0;

                for (int i = 0; i < libraries.length(); i++) {
                    JSONObject lib = libraries.getJSONObject(i);
                    // Each size is rounded before summing, so 10.4 and 20.6 add as 10 + 21 = 31; a
                    // missing size aborts the whole report through JSONException.
                    totalSize += Math.round(lib.getDouble("size"));
                }

                // The sum is cast to int, and an environment that was never seen is sent as an
                // empty string.
                OnHtmlLoadedTracked((int)totalSize, (storedPelriviaEnv == null) ? "" : storedPelriviaEnv);

            } catch (JSONException e) {
                Log.e("ResourceMonitor", "Error parsing resource data: " + e.getMessage());
            }
        }
    }
}
