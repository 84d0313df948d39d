/*
 * Robolectric tests for a web view wrapper that serves a native plug-in. create subclasses it so
 * that each callback is recorded in calls or captured. Private members are reached by reflection:
 * the webView field, CaptureTexture and the resourceMonitor JavaScript interface. The tests cover
 * page load and click events, JavaScript evaluation, synthetic touches, showing and sizing,
 * capture to a bitmap or a surface, and reports of library size.
 */
package com.pelrivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.Surface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PelriviaWebViewTest {
    private Activity activity;
    /**
     * JUnit builds a new instance for each test, so these lists start empty and need no clearing.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Bitmap> captured = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Plays the native plug-in: its callbacks record what they get. */
    private PelriviaWebView create(boolean isCapturingBitmap) {
        // 100 and 50 are the width and height: the first captured bitmap is 100 wide, and Resize
        // later replaces both.
        return new PelriviaWebView(activity, 100, 50, isCapturingBitmap, 7L, true) {
            @Override public void Log(String message) { calls.add("Log " + message); }
            @Override public void OnCrashed() { calls.add("OnCrashed"); }
            @Override public void OnBitmapCaptured(Bitmap bitmap) { captured.add(bitmap); }
            @Override public void OnEvaluateJavascriptResult(String jsonResult) { calls.add("OnEvaluateJavascriptResult " + jsonResult); }
            @Override public void OnReceivedError(int errorCode, String error) { calls.add("OnReceivedError " + errorCode + " " + error); }
            @Override public void OnHtmlLoaded() { calls.add("OnHtmlLoaded"); }
            @Override public void OnHtmlLoadedTracked(int bytes, String version) { calls.add("OnHtmlLoadedTracked " + bytes + " " + version); }
            @Override public void OnClicked(String url) { calls.add("OnClicked " + url); }
        };
    }

    /**
     * Reads a private field by its name, so renaming webView in the class breaks these tests.
     */
    private static Object field(PelriviaWebView view, String name) throws Exception {
        Field field = PelriviaWebView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    /**
     * CaptureTexture is private, so it is invoked by reflection; an exception inside it comes out
     * wrapped in InvocationTargetException.
     */
    private static void captureTexture(PelriviaWebView view) throws Exception {
        Method method = PelriviaWebView.class.getDeclaredMethod("CaptureTexture");
        method.setAccessible(true);
        method.invoke(view);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void pageEventsReachTheNativeCallbacks() throws Exception {
        PelriviaWebView view = create(false);
        WebView webView = (WebView) field(view, "webView");
        view.LoadData("<p>ad</p>", "https://base.example/");
        // LoadData passes the data and base URL straight to loadDataWithBaseURL.
        assertEquals("<p>ad</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("https://base.example/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://base.example/", null);
        // With no touch pending, a navigation loads in place and does not count as a click.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://base.example/frame")));
        client.onPageFinished(webView, "https://base.example/");
        // Two finishes after one start give one OnHtmlLoaded; a new onPageStarted arms it again,
        // as the next lines show.
        client.onPageFinished(webView, "https://base.example/");
        assertEquals(List.of("OnHtmlLoaded"), calls);
        client.onPageStarted(webView, "https://base.example/2", null);
        client.onPageFinished(webView, "https://base.example/2");
        assertEquals(List.of("OnHtmlLoaded", "OnHtmlLoaded"), calls);

        view.Touch(10, 20);
        // Touch marks a click as in progress until the next navigation.
        assertTrue(view.IsUnderClickProcessing());
        // That navigation is reported as OnClicked and cancelled by returning true, and it ends
        // the click state.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://shop.example/")));
        assertFalse(view.IsUnderClickProcessing());

        client.onReceivedHttpError(webView, request("https://base.example/x.js"),
                new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null));
        // Returning true marks the crash as handled; the wrapper destroys its web view and reports
        // OnCrashed.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // The list holds every callback since create, in call order, so the order is checked too.
        assertEquals(List.of("OnHtmlLoaded", "OnHtmlLoaded", "OnClicked https://shop.example/",
                "OnReceivedError 404 Not Found\nUrl: https://base.example/x.js", "OnCrashed"), calls);
    }

    @Test
    public void evaluateJavascriptHandsTheResultOn() throws Exception {
        PelriviaWebView view = create(false);
        WebView webView = (WebView) field(view, "webView");
        view.EvaluateJavascript("1 + 1");
        assertEquals("1 + 1", shadowOf(webView).getLastEvaluatedJavascript());
        // The shadow keeps the callback, and calling it stands in for the engine's result.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(List.of("OnEvaluateJavascriptResult 2"), calls);
    }

    /** Records the touch events that reach a web view. */
    @Implements(WebView.class)
    public static class ShadowTouchedWebView extends ShadowWebView {
        static final List<String> touches = new ArrayList<>();

        @Implementation(methodName = "onTouchEvent")
        protected boolean recordTouchEvent(MotionEvent event) {
            // Records the action name and coordinates, e.g. ACTION_DOWN 10.0,20.0.
            touches.add(MotionEvent.actionToString(event.getAction()) + " " + event.getX() + "," + event.getY());
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowTouchedWebView.class)
    public void touchSendsDownAndUpAtThePoint() {
        ShadowTouchedWebView.touches.clear();
        create(false).Touch(10, 20);
        // One Touch gives a down and then an up at the same point, with the ints turned into
        // floats.
        assertEquals(List.of("ACTION_DOWN 10.0,20.0", "ACTION_UP 10.0,20.0"), ShadowTouchedWebView.touches);
    }

    @Test
    public void setVisibleResizeAndDestroy() throws Exception {
        PelriviaWebView view = create(true);
        WebView webView = (WebView) field(view, "webView");
        view.SetVisible(true);
        assertNotNull(webView.getParent());
        // A second SetVisible(true) must not add the view again, since adding a view that already
        // has a parent throws.
        view.SetVisible(true);
        assertNotNull(webView.getParent());
        view.SetVisible(false);
        // Hiding removes the web view from its parent.
        assertNull(webView.getParent());

        captureTexture(view);
        // With isCapturingBitmap true, each capture hands OnBitmapCaptured a bitmap as wide as the
        // view.
        assertEquals(100, captured.get(0).getWidth());
        view.Resize(200, 80);
        // Resize recycles the last bitmap, so a callback must not keep using one after a resize.
        assertTrue(captured.get(0).isRecycled());
        assertEquals(200, view.layoutParams.width);
        assertEquals(80, view.layoutParams.height);
        // The next capture uses the new size of 200 by 80.
        captureTexture(view);
        Bitmap resized = captured.get(1);
        assertEquals(200, resized.getWidth());
        assertEquals(80, resized.getHeight());

        view.Destroy();
        // Destroy recycles the latest bitmap and destroys the web view.
        assertTrue(resized.isRecycled());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void captureTextureDrawsOnTheAttachedSurface() throws Exception {
        PelriviaWebView surfaceView = create(false);
        // With no surface and no bitmap capture, this capture draws nowhere and reports nothing.
        captureTexture(surfaceView);
        List<Canvas> posted = new ArrayList<>();
        Surface surface = new Surface(new SurfaceTexture(0));
        surfaceView.AttachWebSurface(new WebSurface(surface) {
            @Override
            public void UnlockAndPostCanvas(Canvas canvas) {
                posted.add(canvas);
                super.UnlockAndPostCanvas(canvas);
            }
        });
        captureTexture(surfaceView);
        // Once a surface is attached, one capture locks, draws and posts exactly once, and still
        // no bitmap reaches OnBitmapCaptured.
        assertEquals(1, posted.size());
        assertEquals(0, captured.size());
        surface.release();
    }

    @Test
    public void resourceMonitorReportsTheLibrariesSize() throws Exception {
        PelriviaWebView view = create(false);
        Object monitor = shadowOf((WebView) field(view, "webView")).getJavascriptInterface("resourceMonitor");
        Method onResourceEvent = monitor.getClass().getMethod("onResourceEvent", String.class);
        // The monitor's class may not be public, so its method is made accessible before it is
        // invoked.
        onResourceEvent.setAccessible(true);
        // An env event stores prod for later reports and sends nothing.
        onResourceEvent.invoke(monitor, "{\"pelriviaEnv\":\"prod\"}");
        // Malformed JSON is swallowed: otherwise invoke would throw, and calls stays empty.
        onResourceEvent.invoke(monitor, "{not json");
        assertEquals(Collections.emptyList(), calls);
        // The sizes 10.4 and 20.6 give 31, reported with the stored env; summing then rounding and
        // rounding each size both give 31.
        onResourceEvent.invoke(monitor, "{\"jsLibraries\":[{\"size\":10.4},{\"size\":20.6}]}");
        assertEquals(List.of("OnHtmlLoadedTracked 31 prod"), calls);
    }
}
