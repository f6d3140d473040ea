package io.github.jalvator.dtc

import androidx.annotation.StringRes

/**
 * The key is a plain string id; the title and description are string resource ids, not text.
 */
internal class FeatureEntry(
    val key: String,
    @StringRes val title: Int,
    @StringRes val description: Int,
)
