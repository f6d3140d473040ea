/*
 * Holds one settings snapshot for the host process, written under the object lock and read through
 * volatile fields; once finished is set, accept refuses every later snapshot.
 */
package io.github.jalvator.dtc

internal class HostSettingsState {
    @Volatile
    var current = SettingsSnapshot.UNAVAILABLE
        private set

    @Volatile
    var finished = false
        private set

    @Synchronized
    fun accept(snapshot: SettingsSnapshot) = !finished && snapshot.revision >= 0 &&
        run {
            current = snapshot
            finished = true
            true
        }

    /**
     * Unlike accept, this overwrites even after finishing and still rejects a negative revision.
     */
    @Synchronized
    fun replaceBeforeHooks(snapshot: SettingsSnapshot) = snapshot.revision >= 0 &&
        run {
            current = snapshot
            finished = true
            true
        }

    @Synchronized
    fun finishUnavailable() {
        finished = true
    }
}
