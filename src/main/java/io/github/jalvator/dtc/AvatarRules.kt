/*
 * Rewrites follow status 0 to 1 and passes every other value through unchanged.
 */
package io.github.jalvator.dtc

internal object AvatarRules {
    private const val NOT_FOLLOWED = 0
    private const val FOLLOWED = 1

    fun followState(status: Int) =
        if (status == NOT_FOLLOWED) FOLLOWED else status
}
