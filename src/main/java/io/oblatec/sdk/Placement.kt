/*
 * Placement settings: where an ad goes, window flags, the action button's kind and delay, and a
 * color.
 */
package io.oblatec.sdk

/** Where an ad is placed on the screen. */
sealed interface AdPosition {
    enum class BannerPosition : AdPosition { TopCenter, BottomCenter }
}

/** What the action button of an ad does when pressed. */
enum class ActionType { Close }

data class PlacementData(
    val pos: AdPosition,
    val windowFlags: Int,
    val actionType: ActionType,
    val actionButtonDelayMillis: Long,
    val color: Int,
)

class RewardedAdData
