/*
 * Typed wrapper for a placement's string identifier.
 */
package io.oblatec.sdk.domain

data class PlacementId(val value: String)
