/*
 * Packages a fixed string as a callback that writes it into a Compose MutableState, so Compose
 * readers of that state see the new value.
 */
package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

class StringStateAction(
    private val value: String,
    private val state: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        state.value = value
    }
}
