/*
 * Allows one refresh attempt per epoch. request succeeds only while nothing is pending and the
 * epoch is new, and expire clears pending only for the epoch that was attempted.
 */
package io.github.jalvator.dtc

internal class SystemThemePage(var epoch: Int) {
  var pending = false
    private set
  private var attemptedEpoch: Int? = null

  fun canRefresh(epoch: Int): Boolean =
    !pending && attemptedEpoch != epoch

  fun request(epoch: Int): Boolean {
    if (!canRefresh(epoch)) return false
    // Recording the epoch blocks a second request for the same epoch even after expiry.
    attemptedEpoch = epoch
    pending = true
    return true
  }

  fun expire(epoch: Int): Boolean {
    if (!pending || attemptedEpoch != epoch) return false
    pending = false
    return true
  }
}
