/*
 * AdWebView loads an ad's markup and reports clicks. showAd sizes the view, shows or hides the
 * audio-only visualizer child, installs a fresh client and loads the creative. After the first
 * page finishes, any later navigation goes to the listener instead of loading. LineBarVisualizer
 * draws bars whose wave each tick moves on.
 */
package io.oblatec.sdk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import io.oblatec.internal.ads.BannerAdType
import io.oblatec.internal.utils.dpToPx
import io.oblatec.sdk.advertisement.data.AdInfo
import kotlin.math.sin

/** The web view that shows an ad's creative, with the visualizer of an audio-only ad on top. */
class AdWebView(context: Context) : WebView(context) {

    /**
     * Gets the URL of each navigation made after the creative loaded; that navigation itself is
     * cancelled.
     */
    interface Listener {
        fun onAdClicked(url: String)
    }

    /**
     * Child of the web view, hidden until showAd gets AudioOnly; AdViewBase.setAudioOnlySize
     * places it.
     */
    val audioOnlyVisualizer = LineBarVisualizer(context)

    private var listener: Listener? = null

    init {
        audioOnlyVisualizer.visibility = GONE
        addView(audioOnlyVisualizer)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun showAd(ad: AdInfo, widthDp: Int, heightDp: Int, type: BannerAdType, onLoaded: () -> Unit) {
        // Minimums only, in pixels; e.g. 320 dp at density 2 gives 640.
        minimumWidth = dpToPx(widthDp, context)
        minimumHeight = dpToPx(heightDp, context)
        audioOnlyVisualizer.visibility = if (type == BannerAdType.AudioOnly) VISIBLE else GONE
        // A new client per call resets loaded, so each shown ad calls onLoaded once.
        webViewClient = object : WebViewClient() {
            private var loaded = false

            override fun onPageFinished(view: WebView, url: String?) {
                // onPageFinished can fire more than once per load, so the flag lets onLoaded run
                // only the first time.
                if (!loaded) {
                    loaded = true
                    onLoaded()
                }
            }

            // Once the creative is shown, a link it opens is a click on the ad.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Before the first finish, false lets the web view load the URL as usual.
                if (!loaded) return false
                listener?.onAdClicked(url)
                return true
            }
        }
        loadDataWithBaseURL(null, ad.creative, ad.mimeType, "UTF-8", null)
    }

    fun timerTick() {
        audioOnlyVisualizer.tick()
    }
}

/** Draws [lines] bars whose heights wave on by [speed] at each tick. */
class LineBarVisualizer(context: Context) : View(context) {
    private var lines = 5
    private var speed = 1f
    private var phase = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    fun setLines(lines: Int) {
        this.lines = lines
        invalidate()
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
    }

    fun tick() {
        phase += speed
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Width splits into 2n+1 equal slots with bars in the odd ones: 5 bars in 110 px give 10
        // px slots, bars at 10, 30, 50, 70 and 90, and 10 px margins.
        val slot = width.toFloat() / (2 * lines + 1)
        for (i in 0 until lines) {
            // Maps sin onto 0.3 to 1.0 of the height, so a bar never drops below 30%; each bar
            // lags the one before by one radian.
            val level = 0.3f + 0.7f * (0.5f + 0.5f * sin(phase + i).toFloat())
            val left = slot * (2 * i + 1)
            canvas.drawRect(left, height * (1 - level), left + slot, height.toFloat(), paint)
        }
    }
}
