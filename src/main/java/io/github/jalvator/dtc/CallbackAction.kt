package io.github.jalvator.dtc

internal class CallbackAction(
    private val callback: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Forwards callback unchanged, leaving when and whether it runs to runCallback.
        runCallback(callback)
    }
}
