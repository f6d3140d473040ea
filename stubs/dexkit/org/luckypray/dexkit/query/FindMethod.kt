// Stand-in for DexKit's method query: the real DexKit 2.0.1 needs its native libdexkit.so, which is built
// for Android's libc (bionic) only and cannot load on this JVM.
package org.luckypray.dexkit.query

import org.luckypray.dexkit.DexMethodInfo
import org.luckypray.dexkit.DexTypes
import org.luckypray.dexkit.result.ClassData

/** What `DexKitBridge.findMethod { }` takes: where to search and the method's conditions. */
class FindMethod {
    internal var classNames: Set<String>? = null
        private set
    internal val conditions = MethodMatcher()

    /** Searches only the methods of these classes. */
    fun searchInClass(classes: Collection<ClassData>) {
        classNames = classes.mapTo(HashSet()) { it.name }
    }

    fun matcher(init: MethodMatcher.() -> Unit) {
        conditions.init()
    }
}

/** A method's conditions; a method matches when it meets every one given. Types are Java names. */
class MethodMatcher {
    private var declaredClass: String? = null
    private var returnType: String? = null
    private var paramTypes: List<String>? = null
    private var modifiers = 0
    private val strings = mutableListOf<String>()
    private val eqStrings = mutableListOf<String>()
    private val numbers = mutableListOf<Number>()

    /** The number of parameters; -1 (the default) for any. */
    var paramCount: Int = -1

    /** The class that defines the method, e.g. "com.example.Foo". */
    fun declaredClass(className: String) {
        declaredClass = DexTypes.toDescriptor(className)
    }

    /** The return type, e.g. "void", "java.lang.String". */
    fun returnType(typeName: String) {
        returnType = DexTypes.toDescriptor(typeName)
    }

    /** The exact parameter types, in order, e.g. "int", "android.view.MotionEvent", "long[]". */
    fun paramTypes(vararg typeNames: String) {
        paramTypes = typeNames.map(DexTypes::toDescriptor)
    }

    /** Access flags (java.lang.reflect.Modifier bits) that must all be set. */
    fun modifiers(modifiers: Int) {
        this.modifiers = modifiers
    }

    /** Each string must be contained in some string the code uses. */
    fun usingStrings(vararg strings: String) {
        this.strings += strings
    }

    /** Each string must equal some string the code uses. */
    fun usingEqStrings(vararg strings: String) {
        eqStrings += strings
    }

    /** Each number must be a literal the code uses (floats and doubles compared by their bits). */
    fun usingNumbers(vararg numbers: Number) {
        this.numbers += numbers
    }

    /**
     * Only the declaring class, signature, modifiers, strings and numbers are checked; DexKit's
     * MethodMatcher can also match invoked methods, used fields and annotations, which this stub
     * does not offer.
     */
    internal fun matches(m: DexMethodInfo): Boolean {
        val data = m.data
        return (declaredClass == null || data.classDescriptor == declaredClass) &&
            (returnType == null || data.returnDescriptor == returnType) &&
            (paramTypes == null || data.paramDescriptors == paramTypes) &&
            (paramCount < 0 || data.paramDescriptors.size == paramCount) &&
            (data.modifiers and modifiers) == modifiers &&
            stringsMatch(m.strings, strings, eqStrings) &&
            numbers.all { literalOf(it) in m.literals }
    }

    private fun literalOf(n: Number): Long = when (n) {
        is Float -> java.lang.Float.floatToRawIntBits(n).toLong()
        is Double -> java.lang.Double.doubleToRawLongBits(n)
        else -> n.toLong()
    }
}

/** usingStrings: each is a substring of a used string; usingEqStrings: each equals a used string. */
internal fun stringsMatch(used: List<String>, contains: List<String>, equal: List<String>): Boolean =
    contains.all { s -> used.any { it.contains(s) } } && equal.all { it in used }
