package io.github.jalvator.dtc

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SettingsLongVideoPageLambda(private val activity: SettingsActivity):
    Function2<Composer, Int,Unit> {
    override fun invoke(composer: Composer,
      changed: Int) {
        // Skip only when the inputs are unchanged and the composer allows skipping
        if ((changed and 0x3) != 0x2 || !composer.skipping) {
            if (isTraceInProgress())
                traceEventStart(2070287342, changed, -0x1, "io.github.jalvator.dtc.SettingsActivity.LongVideoPage.<anonymous>.<anonymous>.<anonymous> (SettingsActivity.kt:410)")
            val s = activity.getString(R.string.feature_long_video_minutes_description)
            Text(text = s)
            // Closes the trace opened above; gated by the same check so start and end stay paired.
            if (isTraceInProgress())
                traceEventEnd()
        } else {
            // Keeps the text emitted earlier; this pass reads no string and emits nothing.
            composer.skipToGroupEnd()
        }
    }
}
