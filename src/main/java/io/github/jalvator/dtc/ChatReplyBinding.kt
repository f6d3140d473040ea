/*
 * Follows a reflected chain from a chat adapter to a logic object. The chain reads the adapter's
 * delegate field, then that object's LIZ field, then calls LJIILIIL on it. The constructor checks
 * that every link is non-static and type-compatible, so forAdapter only has to walk the chain on
 * live instances.
 */
package io.github.jalvator.dtc

import java.lang.reflect.Modifier

class ChatReplyBinding(
    adapterType: Class<*>,
    delegateType: Class<*>,
    logicType: Class<*>
) {
    private val delegate = adapterType.getDeclaredField("delegate").apply { isAccessible = true }
    private val controller = delegateType.getDeclaredField("LIZ").apply { isAccessible = true }
    private val logic = controller.type.getDeclaredMethod("LJIILIIL").apply { isAccessible = true }
    /**
     * Used as the final filter, so results of any other runtime type are discarded.
     */
    private val expected = logicType

    init {
        require(delegate.type.isAssignableFrom(delegateType)) {
            "chat adapter delegate has unexpected type"
        }
        require(!Modifier.isStatic(delegate.modifiers) && !Modifier.isStatic(controller.modifiers))
        require(!Modifier.isStatic(logic.modifiers) && logic.parameterCount == 0)
        require(logic.returnType.isAssignableFrom(logicType)) {
            "chat controller logic has unexpected type"
        }
    }

    /**
     * Returns null when either field is null or the result is not an instance of the given logic
     * type; exceptions from get or invoke propagate to the caller.
     */
    fun forAdapter(adapter: Any): Any? {
        val delegateValue = delegate.get(adapter) ?: return null
        val controllerValue = controller.get(delegateValue) ?: return null
        return logic.invoke(controllerValue).takeIf(expected::isInstance)
    }
}
