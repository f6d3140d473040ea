/*
 * Chooses a night value and source label from the configured AppCompat mode, the server uiMode and
 * the power-save state, or returns null when none applies.
 */
package io.github.jalvator.dtc

import androidx.appcompat.app.AppCompatDelegate

internal object SystemThemeServiceModes {
  fun select(serverUiMode: Int?, configuredMode: Int?, powerSave: Boolean): SystemThemeServiceSample? {
    val server = serverUiMode?.let(SystemThemeModes::night)
    return when {
      configuredMode == AppCompatDelegate.MODE_NIGHT_YES ->
        SystemThemeServiceSample(SystemThemeModes.DARK, "ui-mode-service")

      // Configured NO is taken directly only outside power save. Otherwise a defined server value
      // wins; for example, power save on with server DARK gives DARK from server-config.
      configuredMode == AppCompatDelegate.MODE_NIGHT_NO && !powerSave ->
        SystemThemeServiceSample(SystemThemeModes.LIGHT, "ui-mode-service")

      server != null ->
        SystemThemeServiceSample(server, "server-config")

      // With configured NO and no usable server value, the result is LIGHT even in power save.
      configuredMode == AppCompatDelegate.MODE_NIGHT_NO ->
        SystemThemeServiceSample(SystemThemeModes.LIGHT, "ui-mode-service")

      else -> null
    }
  }
}
