// Stand-in for DexKit's ClassData: the real DexKit 2.0.1 needs its native libdexkit.so, which is built
// for Android's libc (bionic) only and cannot load on this JVM.
package org.luckypray.dexkit.result

/** A class found in the dex files. [name] is its Java name, e.g. "com.example.Foo$Bar". */
class ClassData internal constructor(val name: String) {
    /** The dex type descriptor, e.g. "Lcom/example/Foo$Bar;". */
    val descriptor: String get() = "L" + name.replace('.', '/') + ";"
}
