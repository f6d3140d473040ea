// Stand-in for DexKit's MethodData: the real DexKit 2.0.1 needs its native libdexkit.so, which is built
// for Android's libc (bionic) only and cannot load on this JVM.
package org.luckypray.dexkit.result

/** A method found in the dex files. */
class MethodData internal constructor(
    private val owner: ClassData,
    /** The method's name, e.g. "onClick" ("<init>" for a constructor). */
    val name: String,
    internal val paramDescriptors: List<String>,
    internal val returnDescriptor: String,
    /** The dex access flags (java.lang.reflect.Modifier bits, plus dex-only ones). */
    val modifiers: Int,
) {
    /** The class that defines the method. */
    val declaredClass: ClassData? get() = owner

    internal val classDescriptor: String get() = owner.descriptor

    /** The dex method descriptor, e.g. "Lcom/a/B;->name(ILjava/lang/String;)V". */
    val descriptor: String
        get() = "$classDescriptor->$name(${paramDescriptors.joinToString("")})$returnDescriptor"
}
