package io.github.jalvator.dtc

import android.view.View

// PLACEHOLDER until issue 5 writes it.
internal class ThemeBusinessColors {
    fun activeMode(): Int? = null
    fun repaintMessageRoot(root: View, changed: Boolean) {}
}
