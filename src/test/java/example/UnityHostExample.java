/*
 * Drives the plug-ins end to end in one Robolectric test, playing the game's part. It seeds device
 * state, calls each plug-in's static entry points in the order a game would, and prints every
 * result. Output reaches the console three ways: PrintingPlugin replaces Plugin.SendMessage,
 * ShadowLog echoes android.util.Log lines, and overridden callbacks print web-view events. The web
 * utilities, the identifier, audio, user-agent and consent helpers, the native web view and the
 * banner all run in turn on one activity. idle() is called wherever queued work must finish before
 * the next step.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.wathl.gadsme.AdvertisingIdentifier;
import com.android.wathl.gadsme.Audio;
import com.android.wathl.gadsme.Plugin;
import com.android.wathl.gadsme.TCF;
import com.android.wathl.gadsme.UserAgent;
import com.android.wathl.mygame.DeviceUtil;
import com.pelrivia.android.PelriviaWebView;
import com.unity3d.player.UnityPlayer;
import com.zenmetra.webview.WebActivity;
import com.zenmetra.webview.ZenmetraAdvertiserWrapper;
import com.zenmetra.webview.ZenmetraWebUtils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import io.oblatec.internal.ads.BannerAdType;
import io.oblatec.internal.banner.BannerAdView;
import io.oblatec.sdk.ActionType;
import io.oblatec.sdk.AdPosition;
import io.oblatec.sdk.PlacementData;
import io.oblatec.sdk.advertisement.data.AdInfo;
import io.oblatec.sdk.domain.PlacementId;
import kotlin.Unit;

/** Plays Unity's part once: the game's scripts calling each plug-in, and the native web-view plug-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHostExample.PrintingPlugin.class, instrumentedPackages = "com.android.wathl.gadsme")
public class UnityHostExample {
    @Implements(Plugin.class)
    public static class PrintingPlugin {
        @Implementation
        public static void SendMessage(String target, int requestId, String identifier) {
            System.out.println("Plugin.SendMessage(" + target + ", " + requestId + ", \"" + identifier + "\")");
        }
    }

    /**
     * Sleeps half a second of real time so work on other threads can post back, then runs
     * everything already queued on the main looper.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playTheGame() throws Exception {
        // Sends android.util.Log output, including UnityPlayer's lines under the tag Unity, to the
        // console next to the println calls.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must be set before any plug-in call, since the plug-ins reach the activity through this
        // static field and nothing else here assigns it.
        UnityPlayer.currentActivity = activity;
        // The device's state: media volume, a stored consent string, an ad id in the settings, a SIM.
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // IABTCF_TCString is the key the IAB TCF standard uses for the consent string in the
        // default shared preferences. commit() writes synchronously, so the reads below already
        // see it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_TCString", "CPsample").commit();
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "sample-ad-id");
        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 0);
        // Gives getCountryCode a SIM country to report.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ES");

        ZenmetraWebUtils.RequestUserAgent("WebManager", "OnUserAgent");
        System.out.println("GetCurrentVolume -> " + ZenmetraWebUtils.GetCurrentVolume());
        System.out.println("GetConsentString -> " + ZenmetraWebUtils.GetConsentString());
        ZenmetraWebUtils.AllocateBitmapMemory(64);
        // memoryFill is read directly to count the bitmaps the call left held.
        System.out.println("AllocateBitmapMemory -> " + ZenmetraWebUtils.memoryFill.size() + " bitmap(s)");
        ZenmetraWebUtils.LaunchWebview("https://example.com/", "ads.example.com");
        // Robolectric records started activities instead of launching them. This takes the intent
        // LaunchWebview sent, and building WebActivity from it creates that screen as the system
        // would.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        System.out.println("WebActivity txtUrl -> " + ((TextView) web.findViewById(com.zenmetra.webview.R.id.txtUrl)).getText());
        ZenmetraAdvertiserWrapper.determineAdvertisingInfo("ZenmetraManager");

        System.out.println("requestIdentifier -> " + AdvertisingIdentifier.requestIdentifier());
        System.out.println("requestAudioVolume -> " + Audio.requestAudioVolume());
        System.out.println("requestUserAgent -> " + UserAgent.requestUserAgent() + ", status " + UserAgent.status
                + ", userAgent " + UserAgent.userAgent);
        System.out.println("getConsentString -> \"" + TCF.getConsentString() + "\"");
        // The lambda prints whatever the callback receives, and the return value is printed
        // separately, so both paths show.
        String country = new DeviceUtil(activity, code -> System.out.println("ongetCountry -> " + code)).getCountryCode(false);
        System.out.println("getCountryCode -> " + country);
        // Lets callbacks and messages started above arrive before the native web view is
        // exercised.
        idle();

        // The anonymous subclass turns each callback into a printed line, so every event the web
        // view raises is visible.
        PelriviaWebView pelrivia = new PelriviaWebView(activity, 320, 50, true, 1L, true) {
            @Override public void Log(String message) { System.out.println("Log " + message); }
            @Override public void OnCrashed() { System.out.println("OnCrashed"); }
            @Override public void OnBitmapCaptured(Bitmap bitmap) { System.out.println("OnBitmapCaptured " + bitmap.getWidth() + "x" + bitmap.getHeight()); }
            @Override public void OnEvaluateJavascriptResult(String result) { System.out.println("OnEvaluateJavascriptResult " + result); }
            @Override public void OnReceivedError(int errorCode, String error) { System.out.println("OnReceivedError " + errorCode + " " + error); }
            @Override public void OnHtmlLoaded() { System.out.println("OnHtmlLoaded"); }
            @Override public void OnHtmlLoadedTracked(int bytes, String version) { System.out.println("OnHtmlLoadedTracked " + bytes + " " + version); }
            @Override public void OnClicked(String url) { System.out.println("OnClicked " + url); }
        };
        // Robolectric plays the browser: page events go through the WebViewClient that the class set.
        Field field = PelriviaWebView.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView browser = (WebView) field.get(pelrivia);
        pelrivia.LoadData("<p>creative</p>", "https://example.com/");
        // Fired after LoadData, started then finished, in the order a browser reports them.
        shadowOf(browser).getWebViewClient().onPageStarted(browser, "https://example.com/", null);
        shadowOf(browser).getWebViewClient().onPageFinished(browser, "https://example.com/");
        pelrivia.EvaluateJavascript("document.title");
        // evaluateJavascript delivers results JSON-encoded, so a string result arrives with its
        // quotes, as fed here.
        shadowOf(browser).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Creative\"");
        pelrivia.Touch(10, 20);
        System.out.println("Touch -> IsUnderClickProcessing " + pelrivia.IsUnderClickProcessing());
        pelrivia.SetVisible(true);
        // A non-null parent shows SetVisible(true) attached the inner WebView to a layout.
        System.out.println("SetVisible(true) -> attached " + (browser.getParent() != null));
        pelrivia.Resize(300, 40);
        System.out.println("Resize -> " + browser.getLayoutParams().width + "x" + browser.getLayoutParams().height);
        pelrivia.SetVisible(false);
        pelrivia.Destroy();
        // wasDestroyCalled shows Destroy called destroy() on the inner WebView.
        System.out.println("Destroy -> destroyed " + shadowOf(browser).wasDestroyCalled());

        // The fifth PlacementData argument tints the progress bar, as BannerAdViewTest checks with
        // Color.RED.
        BannerAdView banner = new BannerAdView(activity,
                new PlacementData(AdPosition.BannerPosition.BottomCenter, 0, ActionType.Close, 0L, Color.CYAN));
        FrameLayout built = banner.buildBanner(new AdInfo("text/html", true, "<b>Ad</b>"), null, BannerAdType.Visual,
                false, new PlacementId("main-banner"), () -> { System.out.println("banner page loaded"); return Unit.INSTANCE; });
        for (int i = 0; i < built.getChildCount(); i++) System.out.println("banner child " + built.getChildAt(i));
        // On BannerAdViewTest's scale, 37 becomes 3700 on a bar whose max is 10000. The change is
        // applied only after the given time has passed on the main looper.
        banner.timerTick(37, 100);
        idle();
        // Takes the last child as the progress bar; the cast throws ClassCastException if another
        // view ends up after it.
        ProgressBar progress = (ProgressBar) built.getChildAt(built.getChildCount() - 1);
        System.out.println("timerTick(37) -> progress " + progress.getProgress() + " of " + progress.getMax());
    }
}
