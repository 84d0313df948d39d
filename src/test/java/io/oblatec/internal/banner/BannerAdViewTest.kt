/*
 * Checks BannerAdView under Robolectric: how buildBanner lays out the web view, close bar and
 * progress bar for a placement, and how its WebViewClient tells page loads from clicks. It also
 * checks when the close button appears and how timerTick drives the progress bar. Each test builds
 * a fresh banner through banner() and the build() extension, which count page loads in loaded and
 * collect clicked URLs in clicks. JUnit creates a new instance per test, so both start empty.
 * Time-dependent checks advance the main looper with idleFor rather than waiting.
 */
package io.oblatec.internal.banner

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.oblatec.internal.ads.BannerAdType
import io.oblatec.internal.utils.dpToPx
import io.oblatec.sdk.ActionType
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdWebView
import io.oblatec.sdk.PlacementData
import io.oblatec.sdk.advertisement.data.AdInfo
import io.oblatec.sdk.domain.PlacementId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerAdViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var loaded = 0

    /**
     * 500L is the delay before the close button shows (checked at 500 ms below), and Color.RED
     * tints the progress bar.
     */
    private fun banner(pos: AdPosition.BannerPosition) =
        BannerAdView(activity, PlacementData(pos, 0, ActionType.Close, 500L, Color.RED))

    private val clicks = mutableListOf<String>()
    private val listener = object : AdWebView.Listener {
        override fun onAdClicked(url: String) { clicks.add(url) }
    }

    /**
     * Every build uses placement p1 and counts each page-loaded callback, so tests can assert it
     * fires exactly once.
     */
    private fun BannerAdView.build(ad: AdInfo, type: BannerAdType = BannerAdType.Visual, isVolumeLow: Boolean = false) =
        buildBanner(ad, listener, type, isVolumeLow, PlacementId("p1")) { loaded++ }

    private fun gravity(view: View) = (view.layoutParams as FrameLayout.LayoutParams).gravity

    /**
     * Pre-order walk returning the view itself and every descendant, used to find the Ad mark
     * wherever it sits inside the web view.
     */
    private fun findAll(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it)) } else emptyList()

    @Test
    fun buildBannerLaysOutTheBanner() {
        val banner = banner(AdPosition.BannerPosition.BottomCenter)
        val ad = AdInfo("text/html", true, "<b>ad</b>")
        assertSame(banner, banner.build(ad))
        activity.addContentView(banner, banner.layoutParams)
        // 320 by 50 dp, converted with dpToPx so the check holds at any screen density.
        assertEquals(dpToPx(320, activity), banner.layoutParams.width)
        assertEquals(dpToPx(50, activity), banner.layoutParams.height)
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, gravity(banner))
        assertEquals(View.VISIBLE, banner.visibility)

        val load = shadowOf(banner.webView).lastLoadDataWithBaseURL
        assertEquals("<b>ad</b>", load.data)
        assertEquals("text/html", load.mimeType)
        val client = shadowOf(banner.webView).webViewClient
        assertEquals(0, loaded)
        // Before the first onPageFinished, navigation stays inside the web view (false) and is not
        // counted as a click. After it, the same call returns true and hands the URL to the
        // listener.
        assertFalse(client.shouldOverrideUrlLoading(banner.webView, "https://cdn.example/creative.js"))
        client.onPageFinished(banner.webView, null)
        // The second onPageFinished must not fire the loaded callback again.
        client.onPageFinished(banner.webView, null)
        assertEquals(1, loaded)
        assertTrue(client.shouldOverrideUrlLoading(banner.webView, "https://advertiser.example/"))
        assertEquals(listOf("https://advertiser.example/"), clicks)

        val mark = findAll(banner.webView).filterIsInstance<TextView>().single { it.text == "Ad" }
        assertEquals(Gravity.BOTTOM or Gravity.END, gravity(mark))
        // Child 1 of the banner is the bar holding the visualizer and then the close button; the
        // next test shows the visualizer can be left out.
        val bar = banner.getChildAt(1) as LinearLayout
        assertEquals(Gravity.END or Gravity.TOP, gravity(bar))
        assertSame(banner.lineBarVisualizer, bar.getChildAt(0))
        val button = bar.getChildAt(1) as Button
        assertEquals("Close", button.text)
        assertEquals(View.INVISIBLE, button.visibility)
        // The close button stays INVISIBLE until 500 ms of looper time pass, matching the 500L in
        // banner().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.VISIBLE, button.visibility)

        val progress = banner.mProgressBar!!
        assertEquals(Gravity.TOP, gravity(progress))
        // Max 10000 gives the 100x scale seen in the timerTick test: 37 becomes 3700.
        assertEquals(10000, progress.max)
        // The placement colour tints layer 1 of the progress drawable with SRC_IN.
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN),
            (progress.progressDrawable as LayerDrawable).getDrawable(1).colorFilter)

        button.performClick()
        assertEquals(View.GONE, banner.visibility)
    }

    /**
     * With TopCenter the progress bar sits at BOTTOM, the opposite of the BottomCenter case. With
     * AdInfo's second argument false, the bar holds only the close button. AudioOnly with low
     * volume hides the banner but leaves the web view's audio visualizer visible.
     */
    @Test
    fun topBannerWithoutVisualiserAndHiddenWhenAudioOnlyWithLowVolume() {
        val banner = banner(AdPosition.BannerPosition.TopCenter)
        banner.build(AdInfo("text/html", false, "<b>ad</b>"), BannerAdType.AudioOnly, isVolumeLow = true)
        assertEquals(Gravity.BOTTOM, gravity(banner.mProgressBar!!))
        val bar = banner.getChildAt(1) as LinearLayout
        assertEquals(1, bar.childCount)
        assertTrue(bar.getChildAt(0) is Button)
        assertEquals(View.GONE, banner.visibility)
        assertEquals(View.VISIBLE, banner.webView.audioOnlyVisualizer.visibility)
    }

    @Test
    fun buildBannerWithoutMimeTypeReportsError8009() {
        val banner = banner(AdPosition.BannerPosition.BottomCenter)
        // A null MIME type makes buildBanner return null, hide the banner and log an error
        // containing 8009, without loading anything into the web view.
        assertNull(banner.build(AdInfo(null, true, "<b>ad</b>")))
        assertEquals(View.GONE, banner.visibility)
        assertTrue(ShadowLog.getLogs().any { it.type == android.util.Log.ERROR && it.msg.contains("8009") })
        assertNull(shadowOf(banner.webView).lastLoadDataWithBaseURL)
    }

    @Test
    fun timerTickMovesTheProgressBarOncePerNewTotal() {
        val banner = banner(AdPosition.BannerPosition.BottomCenter)
        banner.build(AdInfo("text/html", true, "<b>ad</b>"))
        val progress = banner.mProgressBar!!
        // Nothing moves until 1000 ms of looper time pass; then progress is 37 x 100 = 3700.
        banner.timerTick(37, 1000)
        assertEquals(0, progress.progress)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(3700, progress.progress)

        // Setting progress by hand and then ticking with the same 37 leaves it at 100, so a
        // repeated total posts no update. Only the new total 38 moves it, to 3800.
        progress.progress = 100
        banner.timerTick(37, 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(100, progress.progress)
        banner.timerTick(38, 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(3800, progress.progress)
    }
}
