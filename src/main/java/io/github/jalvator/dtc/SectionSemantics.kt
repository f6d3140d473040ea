package io.github.jalvator.dtc

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

class SectionSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        SettingsActivity.sectionSemantics(receiver)
    }
}
