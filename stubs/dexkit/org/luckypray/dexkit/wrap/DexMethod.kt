// Stand-in for DexKit's DexMethod: the real DexKit 2.0.1 needs its native libdexkit.so, which is built
// for Android's libc (bionic) only and cannot load on this JVM.
package org.luckypray.dexkit.wrap

import java.lang.reflect.Method
import org.luckypray.dexkit.DexTypes

/** A method named by its dex descriptor, e.g. "Lcom/a/B;->name(ILjava/lang/String;)V". */
class DexMethod(descriptor: String) {
    private val classDescriptor: String
    private val paramDescriptors: List<String>
    private val returnDescriptor: String

    /** The method's name. */
    val name: String

    init {
        val arrow = descriptor.indexOf("->")
        val open = descriptor.indexOf('(', arrow + 2)
        val close = descriptor.indexOf(')', open + 1)
        require(arrow > 0 && open > arrow && close > open && close < descriptor.length - 1) {
            "bad method descriptor: $descriptor"
        }
        classDescriptor = descriptor.substring(0, arrow)
        name = descriptor.substring(arrow + 2, open)
        paramDescriptors = DexTypes.splitParams(descriptor.substring(open + 1, close))
        returnDescriptor = descriptor.substring(close + 1)
        // Fails here on a malformed type.
        (paramDescriptors + classDescriptor + returnDescriptor).forEach { DexTypes.toJava(it) }
    }

    val descriptor: String
        get() = "$classDescriptor->$name(${paramDescriptors.joinToString("")})$returnDescriptor"

    /**
     * The method declared by the class with this name, parameter types and return type, its classes
     * loaded (not initialized) through [loader]. Throws ClassNotFoundException or NoSuchMethodException.
     * Constructors are not methods: "<init>" and "<clinit>" throw NoSuchMethodException.
     */
    fun getMethodInstance(loader: ClassLoader): Method {
        val owner = load(classDescriptor, loader)
        val params = paramDescriptors.map { load(it, loader) }
        val returns = load(returnDescriptor, loader)
        return owner.declaredMethods.firstOrNull {
            it.name == name && it.returnType == returns && it.parameterTypes.toList() == params
        } ?: throw NoSuchMethodException(descriptor)
    }

    private fun load(typeDescriptor: String, loader: ClassLoader): Class<*> = when (typeDescriptor) {
        "V" -> Void.TYPE
        "Z" -> java.lang.Boolean.TYPE
        "B" -> java.lang.Byte.TYPE
        "S" -> java.lang.Short.TYPE
        "C" -> Character.TYPE
        "I" -> Integer.TYPE
        "J" -> java.lang.Long.TYPE
        "F" -> java.lang.Float.TYPE
        "D" -> java.lang.Double.TYPE
        else -> {
            // Class.forName takes arrays in their getName() form, "[Ljava.lang.String;" and "[I".
            val name = if (typeDescriptor.startsWith("[")) typeDescriptor.replace('/', '.') else DexTypes.toJava(typeDescriptor)
            Class.forName(name, false, loader)
        }
    }
}
