// Stand-in for DexKit's class query: the real DexKit 2.0.1 needs its native libdexkit.so, which is built
// for Android's libc (bionic) only and cannot load on this JVM.
package org.luckypray.dexkit.query

import org.luckypray.dexkit.DexClass

/** What `DexKitBridge.findClass { }` takes: the class's conditions. */
class FindClass {
    internal val conditions = ClassMatcher()

    fun matcher(init: ClassMatcher.() -> Unit) {
        conditions.init()
    }
}

/** A class's conditions, over the strings used by the code of all its methods together. */
class ClassMatcher {
    /**
     * Only string conditions exist here; DexKit's ClassMatcher also matches class names, super
     * classes, fields and methods.
     */
    private val strings = mutableListOf<String>()
    private val eqStrings = mutableListOf<String>()

    /** Each string must be contained in some string the class's code uses. */
    fun usingStrings(vararg strings: String) {
        this.strings += strings
    }

    /** Each string must equal some string the class's code uses. */
    fun usingEqStrings(vararg strings: String) {
        eqStrings += strings
    }

    internal fun matches(c: DexClass): Boolean =
        (strings.isEmpty() && eqStrings.isEmpty()) || stringsMatch(c.strings, strings, eqStrings)
}
