/*
 * Keeps at most one held batch, a task id with its epoch; a later end call clears it only when the
 * epochs match.
 */
package io.github.jalvator.dtc

class ThemePlaybackHold {
    @Volatile
    private var batch: Batch? = null

    fun begin(taskId: Int, epoch: Int) {
        batch = Batch(taskId, epoch)
    }

    fun end(epoch: Int) {
        val current = batch ?: return
        // An end carrying an older epoch leaves a newer batch in place.
        if (current.epoch == epoch) batch = null
    }

    fun active() = batch != null

    fun epochFor(taskId: Int): Int? = batch?.takeIf { it.taskId == taskId }?.epoch

    private data class Batch(val taskId: Int, val epoch: Int)

    companion object {
        fun needsHold(tab: String?) = tab == "homepage_notification" || tab == "homepage_profile"
    }
}
