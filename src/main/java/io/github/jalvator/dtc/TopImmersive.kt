package io.github.jalvator.dtc

import android.app.Activity

// PLACEHOLDER until issue 4 writes it.
internal class TopImmersive {
    fun apply(activity: Activity, settings: Settings.Host) {}
    fun pause(activity: Activity) {}
    fun refresh() {}
}
