/*
 * Draws three opacity sliders, for the top, right and bottom edges, in a Compose column with a
 * divider between each pair. Each slider reads its value from the shared snapshot state and passes
 * the save callback on unchanged. Reading snapshot and busy during composition makes the sliders
 * recompose when the caller updates either.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OpacitySettingsContent(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val save: (String, Any, (Boolean) -> Unit) -> Unit,
    private val snapshot: MutableState<SettingsSnapshot>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        with(activity) {
            // Sliders are always shown; they only accept input while opacity is on and nothing is saving
            OpacitySlider(
                keyId = "opacity-top",
                labelResource = R.string.feature_opacity_top,
                value = snapshot.value.features.opacityTop,
                enabled = snapshot.value.features.opacityEnabled && !busy.value,
                palette = palette,
                save = save
            )
            // Dividers sit only between sliders, so three sliders get two lines.
            DividerLine(palette)
            OpacitySlider(
                keyId = "opacity-right",
                labelResource = R.string.feature_opacity_right,
                value = snapshot.value.features.opacityRight,
                enabled = snapshot.value.features.opacityEnabled && !busy.value,
                palette = palette,
                save = save
            )
            DividerLine(palette)
            OpacitySlider(
                keyId = "opacity-bottom",
                labelResource = R.string.feature_opacity_bottom,
                value = snapshot.value.features.opacityBottom,
                enabled = snapshot.value.features.opacityEnabled && !busy.value,
                palette = palette,
                save = save
            )
        }
    }
}
