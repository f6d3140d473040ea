package io.github.jalvator.dtc

/**
 * Captures no state, so one instance can serve every call to noAction.
 */
internal class NoAction : () -> Unit {
    override fun invoke() {
        noAction()
    }
}
