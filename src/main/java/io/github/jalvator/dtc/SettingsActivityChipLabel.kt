/*
 * Holds a chip label's text and color, then draws them as small medium-weight text with fixed
 * inner padding when the instance is invoked like a function.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SettingsActivityChipLabel(
    private val text: String,
    private val foreground: Color
) {
    /**
     * The operator lets callers write label() inside composable code; outside a composition this
     * call cannot run.
     */
    @Composable
    operator fun invoke() {
        Text(
            modifier = Modifier
                .padding(
                    horizontal = 10.dp,
                    vertical = 6.dp
                ),
            text = text,
            color = foreground,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
