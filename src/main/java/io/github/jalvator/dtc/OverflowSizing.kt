/*
 * Scales a size down with its aspect ratio kept, so that it fits whichever axis limits are
 * enabled.
 */
package io.github.jalvator.dtc

object OverflowSizing {
    data class Size(val height: Int, val width: Int)

    fun fit(
        height: Int,
        width: Int,
        maxHeight: Int,
        maxWidth: Int,
        horizontal: Boolean,
        vertical: Boolean,
    ): Size {
        /**
         * Any non-positive input comes back unchanged.
         */
        if (height <= 0 || width <= 0 || maxHeight <= 0 || maxWidth <= 0) {
            return Size(height, width)
        }
        val horizontalScale = if (horizontal && width > maxWidth) maxWidth.toDouble() / width else 1.0
        val verticalScale = if (vertical && height > maxHeight) maxHeight.toDouble() / height else 1.0
        /**
         * The smaller scale wins; 3000 by 2000 in 2400 by 1080 with both axes on scales by 0.54 to
         * 1620 by 1080, and sizes are never enlarged.
         */
        val scale = minOf(horizontalScale, verticalScale)
        /**
         * toInt truncates, and the floor of 1 keeps thin results from collapsing to zero.
         */
        return Size(
            height = (height * scale).toInt().coerceAtLeast(1),
            width = (width * scale).toInt().coerceAtLeast(1),
        )
    }
}
