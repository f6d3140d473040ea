package io.github.jalvator.dtc

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

class SettingsActivityExternalSyntheticLambda2 : Function1<Any?, Any?> {
    /**
     * Throws if the argument is not a SemanticsPropertyReceiver, null included.
     */
    override fun invoke(obj: Any?): Any? {
        return SettingsActivity.`$r8$lambda$ELB3lP7St7VAC97dhepy3nchPIY`(obj as SemanticsPropertyReceiver)
    }
}
