// Stand-in for DexKit's DexKitBridge: the real DexKit 2.0.1 needs its native libdexkit.so, which is built
// for Android's libc (bionic) only and cannot load on this JVM. This one reads the dex files with dexlib2.
package org.luckypray.dexkit

import java.io.Closeable
import java.util.zip.ZipFile
import org.jf.dexlib2.ReferenceType
import org.jf.dexlib2.dexbacked.DexBackedDexFile
import org.jf.dexlib2.iface.instruction.ReferenceInstruction
import org.jf.dexlib2.iface.instruction.WideLiteralInstruction
import org.jf.dexlib2.iface.reference.StringReference
import org.luckypray.dexkit.query.FindClass
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.result.ClassData
import org.luckypray.dexkit.result.MethodData

/** Searches the methods and classes of every classes*.dex in one APK. Close it (or `use` it) when done. */
class DexKitBridge private constructor(private val classes: List<DexClass>) : Closeable {

    private var closed = false

    /** Every method (of the searchInClass classes only, when given) that meets all of the matcher's conditions. */
    fun findMethod(init: FindMethod.() -> Unit): List<MethodData> {
        check(!closed) { "DexKitBridge is closed" }
        val query = FindMethod().apply(init)
        val scope = query.classNames
        return classes
            .filter { scope == null || it.data.name in scope }
            .flatMap { c -> c.methods.filter { query.conditions.matches(it) }.map { it.data } }
    }

    /** Every class that meets all of the matcher's conditions. */
    fun findClass(init: FindClass.() -> Unit): List<ClassData> {
        check(!closed) { "DexKitBridge is closed" }
        val query = FindClass().apply(init)
        return classes.filter { query.conditions.matches(it) }.map { it.data }
    }

    override fun close() {
        // Only a flag that later finds check is set; nothing is released, whereas DexKit's close
        // frees its native state.
        closed = true
    }

    companion object {
        private val DEX_ENTRY = Regex("classes\\d*\\.dex")

        /** Opens the APK (a zip) at [apkPath] and reads every classes*.dex at its top level. */
        @JvmStatic
        fun create(apkPath: String): DexKitBridge {
            val dexFiles = ZipFile(apkPath).use { zip ->
                zip.entries().asSequence()
                    .filter { DEX_ENTRY.matches(it.name) }
                    .sortedBy { it.name.removePrefix("classes").removeSuffix(".dex").toIntOrNull() ?: 1 }
                    .map { entry -> zip.getInputStream(entry).use { it.readBytes() } }
                    .toList()
            }
            // null opcodes: dexlib2 picks them from each file's dex version.
            return DexKitBridge(dexFiles.flatMap { bytes -> DexBackedDexFile(null, bytes).classes.map(::readClass) })
        }

        private fun readClass(def: org.jf.dexlib2.iface.ClassDef): DexClass {
            val classData = ClassData(DexTypes.toJava(def.type))
            val methods = def.methods.map { m ->
                val strings = mutableListOf<String>()
                val literals = mutableSetOf<Long>()
                m.implementation?.instructions?.forEach { insn ->
                    if (insn is ReferenceInstruction && insn.referenceType == ReferenceType.STRING) {
                        strings += (insn.reference as StringReference).string
                    } else if (insn is WideLiteralInstruction) {
                        literals += insn.wideLiteral
                    }
                }
                DexMethodInfo(
                    MethodData(classData, m.name, m.parameterTypes.map { it.toString() }, m.returnType, m.accessFlags),
                    strings,
                    literals,
                )
            }
            return DexClass(classData, methods)
        }
    }
}

/** One class of the dex files with its methods. */
internal class DexClass(val data: ClassData, val methods: List<DexMethodInfo>) {
    val strings: List<String> get() = methods.flatMap { it.strings }
}

/**
 * One method with what its code uses: the operands of const-string(/jumbo), and every literal of a
 * literal instruction (const/4, const/16, const, const/high16, const-wide*, and the lit8/lit16 operations),
 * sign-extended to a long.
 */
internal class DexMethodInfo(val data: MethodData, val strings: List<String>, val literals: Set<Long>)

/** Java names ("int", "java.lang.String", "int[]") to dex type descriptors ("I", "Ljava/lang/String;", "[I") and back. */
internal object DexTypes {
    private val primitives = mapOf(
        "void" to "V", "boolean" to "Z", "byte" to "B", "short" to "S", "char" to "C",
        "int" to "I", "long" to "J", "float" to "F", "double" to "D",
    )
    private val primitiveNames = primitives.entries.associate { (k, v) -> v to k }

    fun toDescriptor(javaName: String): String = when {
        javaName.endsWith("[]") -> "[" + toDescriptor(javaName.removeSuffix("[]"))
        javaName.startsWith("[") -> javaName.replace('.', '/') // Class.getName() form of an array
        else -> primitives[javaName] ?: "L" + javaName.replace('.', '/') + ";"
    }

    fun toJava(descriptor: String): String = when {
        descriptor.startsWith("[") -> toJava(descriptor.substring(1)) + "[]"
        descriptor.startsWith("L") && descriptor.endsWith(";") ->
            descriptor.substring(1, descriptor.length - 1).replace('/', '.')
        else -> primitiveNames[descriptor] ?: throw IllegalArgumentException("bad type descriptor: $descriptor")
    }

    /** Splits the parameter part of a method descriptor ("ILjava/lang/String;[J") into single type descriptors. */
    fun splitParams(params: String): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < params.length) {
            var end = i
            while (params[end] == '[') end++
            end = if (params[end] == 'L') params.indexOf(';', end).also { require(it > 0) { "bad descriptor: $params" } } else end
            out += params.substring(i, end + 1)
            i = end + 1
        }
        return out
    }
}
