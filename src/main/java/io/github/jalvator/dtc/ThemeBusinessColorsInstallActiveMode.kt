/*
 * A bound zero-argument function reference that forwards to `ThemeBusinessColors.activeMode` on
 * its receiver, returning the nullable Integer named by the JVM descriptor.
 */
package io.github.jalvator.dtc

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ThemeBusinessColorsInstallActiveMode(
    receiver: Any?
) : FunctionReferenceImpl(
    0,
    receiver,
    ThemeBusinessColors::class.java,
    "activeMode",
    "activeMode()Ljava/lang/Integer;",
    0
), Function0<Any?> {
        /**
         * Calls activeMode on the bound receiver.
         */
        override fun invoke(): Int? {
            // Throws `ClassCastException` if the receiver is not a `ThemeBusinessColors`.
            return (receiver as ThemeBusinessColors).activeMode()
        }
}
