package io.github.jalvator.dtc

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

class ChipSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        SettingsActivity.chipSemantics(receiver)
    }
}
