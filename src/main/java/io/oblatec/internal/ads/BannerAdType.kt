/*
 * Banner kinds; only AudioOnly shows a visualizer over the creative.
 */
package io.oblatec.internal.ads

enum class BannerAdType { Visual, AudioOnly }
