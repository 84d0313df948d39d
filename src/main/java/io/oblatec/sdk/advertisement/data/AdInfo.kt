package io.oblatec.sdk.advertisement.data

/** An ad as served: [creative] is its markup, shown with its [mimeType]. */
data class AdInfo(
    val mimeType: String?,
    val visualiserEnabled: Boolean,
    val creative: String,
)
