package io.github.jalvator.dtc

import android.view.View

/**
 * A hide request is vetoed only when enabled is true, the visibility is not VISIBLE and the target
 * is the very same object as the container.
 */
object DanmakuVisibilityRules {
    fun preserve(
        requestedVisibility: Int,
        enabled: Boolean,
        target: Any?,
        container: Any?
    ): Boolean =
        enabled &&
            requestedVisibility != View.VISIBLE &&
            target != null &&
            target === container
}
