/*
 * Robolectric tests for static web helpers, WebActivity and the advertising-info wrapper. Results
 * meant for the host show up as log lines under the tag Unity, written as object.method(argument),
 * and unityMessages collects them. The helpers start activities from UnityPlayer.currentActivity,
 * which setUp sets. Work run through AsyncTask is awaited with awaitAsyncTasks before the logs are
 * checked.
 */
package com.zenmetra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZenmetraTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Messages come in log order; ShadowLog is reset between tests, so only this test's lines
        // appear.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void requestUserAgentSendsTheWebViewUserAgent() {
        ZenmetraWebUtils.RequestUserAgent("Obj", "OnUA");
        String ua = new WebView(activity).getSettings().getUserAgentString();
        // The expected line wraps the user agent of a fresh WebView's settings in Obj.OnUA(...).
        assertTrue(unityMessages().contains("Obj.OnUA(" + ua + ")"));
    }

    @Test
    public void allocateBitmapMemoryKeepsOneMoreBitmap() {
        // memoryFill is static and outlives each test, so the check compares against its size
        // before the call.
        int before = ZenmetraWebUtils.memoryFill.size();
        ZenmetraWebUtils.AllocateBitmapMemory(16);
        assertEquals(before + 1, ZenmetraWebUtils.memoryFill.size());
        // Each call adds one square bitmap of the given side, here 16 by 16.
        assertEquals(16, ZenmetraWebUtils.memoryFill.lastElement().getWidth());
        assertEquals(16, ZenmetraWebUtils.memoryFill.lastElement().getHeight());
    }

    @Test
    public void getCurrentVolumeIsPercentOfMaximum() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // Integer percent of the maximum of 15: 600 / 15 = 40.
        assertEquals(6 * 100 / 15, ZenmetraWebUtils.GetCurrentVolume());
    }

    @Test
    public void getConsentStringReadsDefaultPreferences() {
        // null here when no consent string is stored, not an empty default.
        assertNull(ZenmetraWebUtils.GetConsentString());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_TCString", "CP1").commit();
        assertEquals("CP1", ZenmetraWebUtils.GetConsentString());
    }

    @Test
    public void launchWebviewStartsWebActivityWithBothExtras() {
        // Starts from the current activity, with url and domains passed on unchanged as extras.
        ZenmetraWebUtils.LaunchWebview("https://example.com/", "ads.example.com");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/", started.getStringExtra("url"));
        assertEquals("ads.example.com", started.getStringExtra("domains"));
    }

    @Test
    public void webActivityShowsLoadsAndRoutesLinks() {
        Intent intent = new Intent(activity, WebActivity.class)
                .putExtra("url", "https://example.com/").putExtra("domains", "ads.example.com,shop.example.com");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        TextView txtUrl = web.findViewById(R.id.txtUrl);
        WebView webView = web.findViewById(R.id.webview);
        assertEquals("https://example.com/", txtUrl.getText().toString());
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A host that is not in the list stays inside: false lets the web view load it, and the
        // address text follows.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://other.example.org/page"));
        assertEquals("https://other.example.org/page", txtUrl.getText().toString());
        assertFalse(web.isFinishing());

        shadowOf(webView).setCanGoBack(true);
        // With history, back goes back a page and keeps the activity open.
        web.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(web.isFinishing());

        // A listed host opens in a browsable ACTION_VIEW intent, and the activity finishes.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example.com/item"));
        Intent outside = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://shop.example.com/item", outside.getDataString());
        assertTrue(web.isFinishing());
    }

    @Test
    public void webActivityOpensOtherSchemesOutsideAndCloses() {
        Intent intent = new Intent(activity, WebActivity.class).putExtra("url", "https://example.com/");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        // A market link is handed to an outside activity, even with no domains extra.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(web).getNextStartedActivity().getDataString());
        shadowOf(web.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "unknown://x"));

        WebActivity closing = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        closing.findViewById(R.id.btnClose).performClick();
        // The close button finishes the activity.
        assertTrue(closing.isFinishing());
        WebActivity backing = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        backing.onBackPressed();
        // Back with no history finishes the activity instead of going back.
        assertTrue(backing.isFinishing());
    }

    /** AsyncTask's default executor is serial: once a later task runs, the earlier ones are done. */
    private static void awaitAsyncTasks() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.execute(latch::countDown);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void determineAdvertisingInfoFallsBackToSystemSettings() throws Exception {
        // At first only advertising_id is set, and limit_ad_tracking is missing.
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "ad-123");
        ZenmetraAdvertiserWrapper.determineAdvertisingInfo("Mgr");
        awaitAsyncTasks();
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("Unity").get(0);
        assertEquals(android.util.Log.WARN, warning.type);
        // Reading the missing flag throws SettingNotFoundException, which is logged as a warning
        // under Unity, and no ID is sent.
        assertTrue(warning.msg.contains("SettingNotFoundException"));

        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 1);
        ZenmetraAdvertiserWrapper.determineAdvertisingInfo("Mgr");
        awaitAsyncTasks();
        // With tracking limited, nothing new is logged, so the ID is withheld.
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());

        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 0);
        ZenmetraAdvertiserWrapper.determineAdvertisingInfo("Mgr");
        awaitAsyncTasks();
        // With tracking allowed, the ID goes to Mgr.GotAdvertisingID after the one earlier
        // warning.
        assertEquals(List.of(warning.msg, "Mgr.GotAdvertisingID(ad-123)"), unityMessages());
    }
}
