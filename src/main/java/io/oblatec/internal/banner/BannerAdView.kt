/*
 * Builds and runs a 320 by 50 dp banner ad inside a frame view: a web view shows the ad, with an
 * ad mark at its bottom end corner, a bar of optional visualizer and action button at its top end
 * corner, and a thin progress bar on one edge. buildBanner must run first, since it creates the
 * progress bar that timerTick later animates. Until then mProgressBar is null and ticks only reach
 * the web view and the base class.
 */
package io.oblatec.internal.banner

import android.animation.LayoutTransition
import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import io.oblatec.internal.ads.BannerAdType
import io.oblatec.internal.errors.AdError
import io.oblatec.internal.utils.DensityConverter
import io.oblatec.internal.utils.dpToPx
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdWebView
import io.oblatec.sdk.PlacementData
import io.oblatec.sdk.R
import io.oblatec.sdk.RewardedAdData
import io.oblatec.sdk.advertisement.data.AdInfo
import io.oblatec.sdk.domain.PlacementId

internal class BannerAdView @JvmOverloads constructor(
    context: Activity,
    placementData: PlacementData,
    rewardedAdData: RewardedAdData = RewardedAdData(),
    attrs: AttributeSet? = null,
) : AdViewBase<PlacementData>(context, placementData, rewardedAdData, attrs) {

    private val audioOnlySize = AudioOnlySize(24, 6, 6)

    internal var mProgressBar: BannerProgressBar? = null

    /**
     * Starts at -1 so the first tick always differs and sets the bar.
     */
    internal var lastTick: Int = -1

    override val adPosition: AdPosition
        get() = placementData.pos

    /**
     * The bar's max is 10000, so total is scaled by 100: a total of 50 gives 5000, half the bar.
     */
    override fun timerTick(total: Int, duration: Long) {
        // A repeated total skips restarting the smooth animation, but the web view and the base
        // class still get every tick.
        if (lastTick != total) {
            mProgressBar?.setSmoothProgress(total * 100, duration)
            lastTick = total
        }
        webView.timerTick()
        super.timerTick(total, duration)
    }

    /**
     * Returns this view, ready to be added, or null after reporting an error when the ad has no
     * MIME type.
     */
    fun buildBanner(
        ad: AdInfo,
        webViewListener: AdWebView.Listener?,
        bannerAdType: BannerAdType,
        isVolumeLow: Boolean,
        placementId: PlacementId,
        onPageLoaded: () -> Unit,
    ): FrameLayout? {
        background = ColorDrawable(Color.TRANSPARENT)
        @Suppress("DEPRECATION")
        systemUiVisibility = placementData.windowFlags
        // Visibility is set before the MIME check, so it holds even when the build stops early.
        visibility = if (getAdViewVisibility(bannerAdType, isVolumeLow)) VISIBLE else GONE

        val mimeType = ad.mimeType
        if (mimeType == null) {
            finishWithError(AdError(8009))
            return null
        }

        // The page-loaded callback runs only once the web view reports the page loaded, not when
        // this method returns.
        webView.showAd(ad, 320, 50, bannerAdType) { onPageLoaded() }

        webView.setListener(webViewListener)
        webView.audioOnlyVisualizer.setLines(7)
        setAudioOnlySize(webView, audioOnlySize)
        webView.audioOnlyVisualizer.setSpeed(1.3f)
        // Both views are forced left to right so Gravity.END always means the right edge, whatever
        // the locale.
        webView.layoutDirection = LAYOUT_DIRECTION_LTR
        layoutDirection = LAYOUT_DIRECTION_LTR

        // add ad mark to web view
        val advertMarkWidth = DensityConverter.densityPixelsToPixels(densityPixelsToPixelScale, AD_MARK_LAYOUT_SIZE)
        val advertMarkContainerParams =
            LayoutParams(advertMarkWidth, advertMarkWidth, Gravity.BOTTOM or Gravity.END).apply {
                setMargins(
                    0,
                    0,
                    0,
                    DensityConverter.densityPixelsToPixels(densityPixelsToPixelScale, 2),
                )
            }
        // The ad mark is a square of AD_MARK_LAYOUT_SIZE dp, lifted 2 dp from the bottom.
        addAdMark(webView, advertMarkContainerParams, false)

        // add web view
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))

        // add visualization bars wave
        val corner = DensityConverter.densityPixelsToPixels(densityPixelsToPixelScale, 4).toFloat()
        val linebarBackground =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.BLACK)
                alpha = LINEBAR_CORNER_TRANSPARENCY
                // The values are x and y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the two left corners are rounded, by 4 dp.
                cornerRadii =
                    floatArrayOf(corner, corner, 0f, 0f, 0f, 0f, corner, corner)
            }
        val visualizationBarLayout =
            LinearLayout(webView.context).apply {
                layoutTransition = LayoutTransition()
                orientation = LinearLayout.HORIZONTAL
                background = linebarBackground
            }

        val transparentBg = GradientDrawable()
        transparentBg.setColor(Color.TRANSPARENT)

        val transparentBackground = GradientDrawable()
        transparentBackground.setColor(Color.TRANSPARENT)
        // The visualizer and the action button share these square ACTION_BUTTON_SIZE dp params.
        val buttonLayoutParams =
            LinearLayout.LayoutParams(
                DensityConverter.densityPixelsToPixels(densityPixelsToPixelScale, ACTION_BUTTON_SIZE),
                DensityConverter.densityPixelsToPixels(densityPixelsToPixelScale, ACTION_BUTTON_SIZE),
            )
        applyDrawable(transparentBg)

        // When the visualizer is off, the bar holds only the action button.
        if (ad.visualiserEnabled) {
            // add linebar visualization
            visualizationBarLayout.addView(lineBarVisualizer, buttonLayoutParams)
        }

        // add action button
        addActionButton(visualizationBarLayout, placementData.actionType, placementData.actionButtonDelayMillis, transparentBackground, placementId)

        val linebarLayoutParams =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP).apply {
                setMargins(0, DensityConverter.densityPixelsToPixels(densityPixelsToPixelScale, 2), 0, 0)
            }
        addView(visualizationBarLayout, linebarLayoutParams)
        val width = dpToPx(320, context)
        val height = dpToPx(50, context)

        mProgressBar = getProgressBar()
        mProgressBar?.let {
            var bannerLayoutParams =
                LayoutParams(
                    DensityConverter.densityPixelsToPixels(densityPixelsToPixelScale, 320),
                    DensityConverter.densityPixelsToPixels(densityPixelsToPixelScale, 2),
                    Gravity.TOP,
                )

            // pos must be a BannerPosition or the cast throws. The bar stays on the top edge for a
            // bottom banner and moves to the bottom edge for a top banner, the edge away from the
            // screen border.
            when (placementData.pos as AdPosition.BannerPosition) {
                AdPosition.BannerPosition.BottomCenter -> {}
                AdPosition.BannerPosition.TopCenter -> {
                    bannerLayoutParams =
                        LayoutParams(
                            DensityConverter.densityPixelsToPixels(densityPixelsToPixelScale, 320),
                            DensityConverter.densityPixelsToPixels(densityPixelsToPixelScale, 2),
                            Gravity.BOTTOM,
                        )
                }
            }
            addView(it, bannerLayoutParams)
        }

        // Replaces any layout params the caller set, so the banner is always 320 by 50 dp,
        // centered at the top of its parent.
        layoutParams = LayoutParams(width, height, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        return this
    }

    /**
     * Tints the drawable with the placement color. A layered drawable must have at least two
     * layers: layer 0 is faded, and only layer 1 gets the tint. Any other drawable is tinted
     * whole.
     */
    internal fun getProgressBar(): BannerProgressBar =
        BannerProgressBar(context).apply {
            val layerDrawable =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.linear_progress_bar_drawable,
                )

            progressDrawable = layerDrawable
            (progressDrawable as? LayerDrawable)?.apply {
                val background = getDrawable(0)
                val progress = getDrawable(1)
                background.alpha = LINEBAR_CORNER_TRANSPARENCY
                progress.setColorFilter(placementData.color, PorterDuff.Mode.SRC_IN)
            } ?: progressDrawable?.setColorFilter(placementData.color, PorterDuff.Mode.SRC_IN)

            max = 10000
        }
}
