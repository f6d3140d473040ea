package io.github.jalvator.dtc

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

class SettingsActivityExternalSyntheticLambda25 : Function1<Any?, Any?> {
    /**
     * A null or other-typed argument makes this cast throw.
     */
    override fun invoke(obj: Any?): Any? {
        return SettingsActivity.`$r8$lambda$AAaGCsqTclKC3Rj8OZku_a7eg6I`(obj as SemanticsPropertyReceiver)
    }
}
