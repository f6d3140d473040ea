/*
 * Helpers for the night bits of Configuration.uiMode: reading them, mapping them to AppCompat
 * modes and rewriting them.
 */
package io.github.jalvator.dtc

import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate

internal object SystemThemeModes {
  const val MASK = Configuration.UI_MODE_NIGHT_MASK
  const val LIGHT = Configuration.UI_MODE_NIGHT_NO
  const val DARK = Configuration.UI_MODE_NIGHT_YES

  /**
   * Returns null for undefined or unexpected night bits, so callers can ignore them.
   */
  fun night(uiMode: Int): Int? {
    val night = uiMode and MASK
    return when (night) {
      LIGHT, DARK -> night
      else -> null
    }
  }

  /**
   * Any value other than DARK maps to MODE_NIGHT_NO.
   */
  fun delegateMode(night: Int): Int =
    if (night == DARK) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO

  /**
   * Following requires the enabled flag and a host preference of exactly -2.
   */
  fun follows(enabled: Boolean, hostPreference: Int): Boolean =
    enabled && hostPreference == -2

  /**
   * Clears the night bits and ORs in the new value. For example, 0x21 rewritten with LIGHT (0x10)
   * becomes 0x11.
   */
  fun rewrite(uiMode: Int, night: Int): Int =
    (uiMode and MASK.inv()) or night
}
