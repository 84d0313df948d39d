/*
 * Converts dp to whole pixels, rounding to nearest; dpToPx reads the density from a context.
 */
package io.oblatec.internal.utils

import android.content.Context

object DensityConverter {
    fun densityPixelsToPixels(scale: Float, dp: Int): Int = (dp * scale + 0.5f).toInt()
}

fun dpToPx(dp: Int, context: Context): Int =
    DensityConverter.densityPixelsToPixels(context.resources.displayMetrics.density, dp)
