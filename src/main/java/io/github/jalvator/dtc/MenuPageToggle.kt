package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

class MenuPageToggle(private val set: MutableSet<String>, private val name: String, private val state: MutableState<Boolean>): (Boolean) -> Unit {
    /**
     * Repeating the same value is harmless, because the set holds the name at most once.
     */
    override fun invoke(checked: Boolean) {
        // Add or remove the entry depending on the new checked state
        if (checked) set.add(name) else set.remove(name)
        state.value = checked
    }
}
