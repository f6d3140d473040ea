/*
 * Resends a copy of an existing chat message through a reflected instance send method.
 * Construction checks the message class's getters, setters and the send method's five-parameter
 * shape, then takes the sole static field of the send method's declaring class that holds an
 * instance of that class, and uses it as the receiver. repeat reads the content, conversation id
 * and the two int types from the source message. It builds a new message with a fresh random UUID,
 * attaches a proxy listener that only logs the result, and invokes the send step. Any Exception is
 * caught, logged with the stage reached and returned as false.
 */
package io.github.jalvator.dtc

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.UUID

class ChatRepeatSender(
    private val sendStep: Method,
    private val messageType: Class<*>,
    private val log: (String) -> Unit
) {
    /**
     * getConstructor needs a public no-argument constructor; without one, building this sender
     * throws.
     */
    private val constructor: Constructor<*> = messageType.getConstructor()
    private val contentGetter: Method = messageType.getMethod("getContent")
    private val conversationGetter: Method = messageType.getMethod("getConversationId")
    private val conversationTypeGetter: Method = messageType.getMethod("getConversationType")
    private val messageTypeGetter: Method = messageType.getMethod("getMsgType")
    private val uuidSetter: Method = messageType.getMethod("setUuid", String::class.java)
    private val contentSetter: Method = messageType.getMethod("setContent", String::class.java)
    private val conversationSetter: Method = messageType.getMethod("setConversationId", String::class.java)
    /**
     * Looked up with primitive int, so setters taking a boxed Integer would not match.
     */
    private val conversationTypeSetter: Method = messageType.getMethod("setConversationType", Int::class.javaPrimitiveType)
    private val messageTypeSetter: Method = messageType.getMethod("setMsgType", Int::class.javaPrimitiveType)
    private val listenerType: Class<*>
    private val owner: Any

    init {
        val parameters = sendStep.parameterTypes
        // The method is invoked on an instance and its result is ignored, so it must be non-static
        // and return void.
        require(!Modifier.isStatic(sendStep.modifiers) && sendStep.returnType == Void.TYPE)
        // Expected order is message, Map, listener interface, int, then a reference type that
        // receives null at the call below; the listener must be an interface because Proxy can
        // only implement interfaces.
        require(
            parameters.size == 5 &&
                parameters[0] == messageType &&
                parameters[1] == Map::class.java &&
                parameters[2].isInterface &&
                parameters[3] == Int::class.javaPrimitiveType &&
                !parameters[4].isPrimitive
        ) { "unexpected repeat send signature" }
        require(
            contentGetter.returnType == String::class.java &&
                conversationGetter.returnType == String::class.java
        )
        require(
            conversationTypeGetter.returnType == Int::class.javaPrimitiveType &&
                messageTypeGetter.returnType == Int::class.javaPrimitiveType
        )
        listenerType = parameters[2]

        val senderType = sendStep.declaringClass
        // Null field values are dropped by mapNotNull, so an uninitialised static of the right
        // type does not count toward the single-receiver check.
        val singletons = senderType.declaredFields.filter { field ->
            Modifier.isStatic(field.modifiers) && field.type == senderType
        }.mapNotNull { field ->
            field.isAccessible = true
            field.get(null)?.takeIf(senderType::isInstance)
        }
        // Zero or several candidate receivers fail here, so an ambiguous owner is rejected instead
        // of guessed.
        require(singletons.size == 1) { "expected one typed repeat sender singleton" }
        owner = singletons.single()
        sendStep.isAccessible = true
    }

    fun repeat(original: Any): Boolean {
        // Records the last step begun, so the catch block can report where a failure happened.
        var stage = "message"
        return try {
            // The check sits inside try, so a wrong source type is logged as stage=message and
            // returns false instead of throwing.
            require(messageType.isInstance(original)) { "unexpected repeat source type" }
            stage = "get-content"
            val content = contentGetter.invoke(original) as? String
                ?: return skipped("content unavailable")

            stage = "get-conversation"
            val conversationId = conversationGetter.invoke(original) as? String
                ?: return skipped("conversation unavailable")
            // A whitespace-only id is treated the same as a missing one.
            if (conversationId.isBlank()) {
                return skipped("conversation unavailable")
            }

            stage = "get-types"
            // Reflection returns the int boxed, so it is read as Number and unboxed with toInt
            // when copied.
            val conversationType = conversationTypeGetter.invoke(original) as? Number
                ?: return skipped("conversation type unavailable")
            val originalMessageType = messageTypeGetter.invoke(original) as? Number
                ?: return skipped("message type unavailable")

            stage = "new-message"
            val repeated = constructor.newInstance()
            stage = "copy-fields"
            // The UUID is never copied from the original; each repeat gets a new random one.
            uuidSetter.invoke(repeated, UUID.randomUUID().toString())
            contentSetter.invoke(repeated, content)
            conversationSetter.invoke(repeated, conversationId)
            conversationTypeSetter.invoke(repeated, conversationType.toInt())
            messageTypeSetter.invoke(repeated, originalMessageType.toInt())

            stage = "listener"
            // Apart from the two callbacks, only equals, hashCode and toString are answered, all
            // by identity; every other method gets null.
            val listener = Proxy.newProxyInstance(
                listenerType.classLoader,
                arrayOf(listenerType)
            ) { listenerProxy, method, arguments ->
                when (method.name) {
                    "onSuccess" -> {
                        log("repeat confirmed")
                        null
                    }
                    "onFailure" -> {
                        log("repeat rejected")
                        null
                    }
                    "equals" -> listenerProxy === arguments?.getOrNull(0)
                    "hashCode" -> System.identityHashCode(listenerProxy)
                    "toString" -> "DTC repeat listener"
                    else -> null
                }
            }
            stage = "send"
            // Arguments are an empty map, the proxy listener, 0 and null; true means submitted,
            // while confirmation or rejection arrives later through the listener's log.
            sendStep.invoke(owner, repeated, LinkedHashMap<String, Any?>(), listener, 0, null)
            log("repeat submitted")
            true
        } catch (failure: Exception) {
            // Unwraps reflective wrapping so the log names the exception the send method actually
            // threw.
            val cause = (failure as? InvocationTargetException)?.targetException ?: failure
            log("repeat failed stage=$stage error=${cause.javaClass.simpleName}")
            false
        }
    }

    private fun skipped(reason: String): Boolean {
        log("repeat skipped: $reason")
        return false
    }
}
