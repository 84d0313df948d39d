/*
 * Base for banner views. Each one holds an AdWebView for the creative and a LineBarVisualizer. It
 * offers helpers that subclasses call to build the banner's parts: an Ad mark, a delayed action
 * button and the audio-only visualizer's bounds. All sizes are given in dp and turned into pixels
 * by px with the current density. Timer ticks move the visualizer, and an error or a Close press
 * hides the whole view with GONE. BannerProgressBar is a horizontal bar that animates to a target
 * value.
 */
package io.oblatec.internal.banner

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.AbsoluteLayout
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.oblatec.internal.ads.BannerAdType
import io.oblatec.internal.errors.AdError
import io.oblatec.internal.utils.DensityConverter
import io.oblatec.sdk.ActionType
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdWebView
import io.oblatec.sdk.LineBarVisualizer
import io.oblatec.sdk.PlacementData
import io.oblatec.sdk.RewardedAdData
import io.oblatec.sdk.domain.PlacementId

/** Bounds of the audio-only visualizer in the web view, in dp: its square side and its offset. */
internal data class AudioOnlySize(val size: Int, val left: Int, val top: Int)

/**
 * Horizontal progress bar whose setSmoothProgress animates from the current value to a target over
 * a given time.
 */
internal class BannerProgressBar(context: Context) :
    ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal) {
    /**
     * The running animation, kept so the next call can stop it; null until the first call.
     */
    private var animator: ObjectAnimator? = null

    fun setSmoothProgress(progress: Int, duration: Long) {
        // Cancelling first keeps two animators from setting progress at once; the new one starts
        // from wherever the old one stopped.
        animator?.cancel()
        animator = ObjectAnimator.ofInt(this, "progress", progress).setDuration(duration).also { it.start() }
    }
}

/**
 * Subclasses supply adPosition and may override timerTick; webView and lineBarVisualizer are
 * created with the view but are not added to it here.
 */
internal abstract class AdViewBase<T : PlacementData>(
    context: Activity,
    val placementData: T,
    val rewardedAdData: RewardedAdData,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    val webView = AdWebView(context)
    val lineBarVisualizer = LineBarVisualizer(context)

    abstract val adPosition: AdPosition

    /**
     * Read on every access, so px follows the current density; e.g. 2.0 where one dp is two
     * pixels.
     */
    val densityPixelsToPixelScale: Float
        get() = resources.displayMetrics.density

    /**
     * The base tick advances lineBarVisualizer one step and ignores total and duration; an
     * override that skips super stops the bars.
     */
    open fun timerTick(total: Int, duration: Long) {
        lineBarVisualizer.tick()
    }

    /** An audio-only banner is hidden while the volume is low; any other is shown. */
    fun getAdViewVisibility(type: BannerAdType, isVolumeLow: Boolean): Boolean =
        !(type == BannerAdType.AudioOnly && isVolumeLow)

    /**
     * Logs the code and position, then hides with GONE so the banner also gives up its layout
     * space; nothing else is torn down here.
     */
    fun finishWithError(error: AdError) {
        Log.e(TAG, "Ad error ${error.code} at $adPosition")
        visibility = GONE
    }

    /**
     * AbsoluteLayout is deprecated, but a WebView lays out its children as one, so these params
     * carry the visualizer's x and y offset.
     */
    @Suppress("DEPRECATION")
    fun setAudioOnlySize(webView: AdWebView, size: AudioOnlySize) {
        // Square side in pixels; e.g. 40 dp at density 2 gives 80.
        val side = px(size.size)
        webView.audioOnlyVisualizer.layoutParams = AbsoluteLayout.LayoutParams(side, side, px(size.left), px(size.top))
    }

    /**
     * Adds the "Ad" mark to [parent] through a full-size overlay, so that the gravity of [params] holds in
     * any parent; [inverted] draws it black on white instead of white on black.
     */
    fun addAdMark(parent: ViewGroup, params: LayoutParams, inverted: Boolean) {
        val mark = TextView(context).apply {
            text = "Ad"
            textSize = 8f
            gravity = Gravity.CENTER
            setTextColor(if (inverted) Color.BLACK else Color.WHITE)
            setBackgroundColor(if (inverted) Color.WHITE else Color.DKGRAY)
        }
        // Each call adds another overlay on top and none is removed here, so calling twice shows
        // two marks.
        val overlay = FrameLayout(context).apply { addView(mark, params) }
        parent.addView(overlay, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun applyDrawable(drawable: Drawable) {
        lineBarVisualizer.background = drawable
    }

    /**
     * The button keeps its place while INVISIBLE for delayMillis, then appears; pressing Close
     * hides this whole banner, not just the button.
     */
    fun addActionButton(
        layout: LinearLayout,
        actionType: ActionType,
        delayMillis: Long,
        background: Drawable,
        placementId: PlacementId,
    ) {
        val button = Button(context).apply {
            text = actionType.name
            textSize = 7f
            setTextColor(Color.WHITE)
            // Zero padding and minimums let the 28 dp square hold the 7 sp text instead of growing
            // to a default button size.
            setPadding(0, 0, 0, 0)
            minWidth = 0
            minHeight = 0
            this.background = background
            visibility = INVISIBLE
            setOnClickListener {
                Log.i(TAG, "$actionType pressed on placement ${placementId.value}")
                when (actionType) {
                    ActionType.Close -> this@AdViewBase.visibility = GONE
                }
            }
        }
        layout.addView(button, LinearLayout.LayoutParams(px(ACTION_BUTTON_SIZE), px(ACTION_BUTTON_SIZE)))
        // The delay counts from this call; e.g. 3000 shows the button three seconds after it is
        // added.
        button.postDelayed({ button.visibility = VISIBLE }, delayMillis)
    }

    /**
     * Rounds to nearest: 28 dp at density 2.625 gives 73.5 + 0.5 = 74 px.
     */
    private fun px(dp: Int) = DensityConverter.densityPixelsToPixels(densityPixelsToPixelScale, dp)

    companion object {
        private const val TAG = "AdView"
        const val AD_MARK_LAYOUT_SIZE = 14
        // Side of the square action button, in dp.
        const val ACTION_BUTTON_SIZE = 28
        const val LINEBAR_CORNER_TRANSPARENCY = 128
    }
}
