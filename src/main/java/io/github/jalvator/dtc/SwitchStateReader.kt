/*
 * Exposes a Compose boolean state as a no-argument function.
 */
package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

/*
 * 返回所持开关状态的当前值。
 */
internal class SwitchStateReader(
    private val state: MutableState<Boolean>,
) : () -> Boolean {
    /**
     * Reads the value on every call, so later changes are seen.
     */
    override fun invoke(): Boolean = state.value
}
