/*
 * Ad failure identified only by its integer code.
 */
package io.oblatec.internal.errors

data class AdError(val code: Int)
