/*
 * A bound two-argument function reference that passes a view and a dark flag to
 * `ThemeBusinessColors.repaintMessageRoot` on its receiver, which returns void per the descriptor.
 */
package io.github.jalvator.dtc

import android.view.View
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches the `View` and `Boolean` parameters of `Function2`, and a receiver of another
 * type fails with `ClassCastException` on invoke.
 */
internal class ThemeBusinessColorsMessageRepaint(
    receiver: Any?
) : FunctionReferenceImpl(
    2,
    receiver,
    ThemeBusinessColors::class.java,
    "repaintMessageRoot",
    "repaintMessageRoot(Landroid/view/View;Z)V",
    0
), Function2<View, Boolean, Any?> {
        /**
         * Calls repaintMessageRoot on the bound receiver.
         */
        override fun invoke(
            root: View,
            dark: Boolean
        ) {
            (receiver as ThemeBusinessColors).repaintMessageRoot(root, dark)
        }
}
