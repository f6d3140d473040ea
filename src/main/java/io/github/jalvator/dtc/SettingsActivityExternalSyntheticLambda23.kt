package io.github.jalvator.dtc

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

class SettingsActivityExternalSyntheticLambda23 : Function1<Any?, Any?> {
    /**
     * The cast throws unless given a SemanticsPropertyReceiver, so null is rejected.
     */
    override fun invoke(obj: Any?): Any? {
        return SettingsActivity.`$r8$lambda$S9sYqm2P1oCNuFifH_Qq7c4j_Y8`(obj as SemanticsPropertyReceiver)
    }
}
