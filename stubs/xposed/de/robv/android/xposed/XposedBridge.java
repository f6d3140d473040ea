// Stand-in for the Xposed framework API (not served by any package registry here), written for
// this project from the module's own calls: only the members the module uses, plus the one
// framework-side entry (invokeHooked) that plays the part of a hooked method's patched entry.
package de.robv.android.xposed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hook registry, log and framework entry.
 *
 * <p>Hooks are kept per {@link Member} (method or constructor) in registration order; there are
 * no priorities. They take effect only for calls made through {@link #invokeHooked}: that entry is
 * what the real framework's patched method entry does, and a stand-in of the host app (or a
 * Robolectric shadow) calls it from the hooked member's body. See {@link #invokeHooked} for the
 * pattern.
 */
public final class XposedBridge {
    private static final String LOG_PREFIX = "Xposed: ";

    private static final Map<Member, CopyOnWriteArrayList<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    /** Per thread: the member whose original the entry is about to run, until its body claims it. */
    private static final ThreadLocal<Member> ORIGINAL_PENDING = new ThreadLocal<>();

    private static final Map<Class<?>, Class<?>> BOXES = new HashMap<>();

    static {
        BOXES.put(boolean.class, Boolean.class);
        BOXES.put(byte.class, Byte.class);
        BOXES.put(char.class, Character.class);
        BOXES.put(short.class, Short.class);
        BOXES.put(int.class, Integer.class);
        BOXES.put(long.class, Long.class);
        BOXES.put(float.class, Float.class);
        BOXES.put(double.class, Double.class);
    }

    private XposedBridge() {
    }

    // ---------------------------------------------------------------------------------------
    // Module-facing API

    /** Writes one line to {@code System.out}, prefixed with {@value #LOG_PREFIX}. Nothing is kept. */
    public static void log(String text) {
        // The real framework sends this text to the Android log under the tag Xposed, where logcat
        // shows it; this stub only prints it to System.out.
        System.out.println(LOG_PREFIX + text);
    }

    /**
     * Places {@code callback} on a method or constructor. Registering the same callback twice on
     * the same member keeps one registration.
     *
     * @return a handle whose {@code unhook()} removes the callback again
     * @throws IllegalArgumentException for a member that is neither a method nor a constructor,
     *         for an abstract method, or for a null callback
     */
    public static XC_MethodHook.Unhook hookMethod(Member hookMethod, XC_MethodHook callback) {
        if (!(hookMethod instanceof Method) && !(hookMethod instanceof Constructor)) {
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + hookMethod);
        }
        // The real framework also refuses any member declared by an interface, before this
        // abstract check; this stub refuses only abstract methods, so a default or static
        // interface method is accepted here.
        if (hookMethod instanceof Method && Modifier.isAbstract(hookMethod.getModifiers())) {
            throw new IllegalArgumentException("Cannot hook abstract methods: " + hookMethod);
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        HOOKS.computeIfAbsent(hookMethod, m -> new CopyOnWriteArrayList<>()).addIfAbsent(callback);
        return callback.new Unhook(hookMethod);
    }

    /** Hooks every constructor declared by {@code hookClass}, whatever its access. */
    public static Set<XC_MethodHook.Unhook> hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new LinkedHashSet<>();
        for (Constructor<?> constructor : hookClass.getDeclaredConstructors()) {
            unhooks.add(hookMethod(constructor, callback));
        }
        return unhooks;
    }

    /** Removes {@code callback} from {@code hookMethod}; used by {@link XC_MethodHook.Unhook#unhook()}. */
    static void unhookMethod(Member hookMethod, XC_MethodHook callback) {
        List<XC_MethodHook> callbacks = HOOKS.get(hookMethod);
        if (callbacks != null) callbacks.remove(callback);
    }

    // ---------------------------------------------------------------------------------------
    // Framework side (not part of the module-facing API)

    /**
     * The framework entry: calls {@code member} the way the framework's patched entry of a hooked
     * method would, running the callbacks placed on it.
     *
     * <ol>
     *   <li>A {@link XC_MethodHook.MethodHookParam} is made over a copy of {@code args}.</li>
     *   <li>Before-callbacks run in registration order. One that sets a result skips
     *       the original and the before-callbacks after it.</li>
     *   <li>Otherwise the original runs by reflection with the (possibly changed) arguments:
     *       {@code Method.invoke}, or {@code Constructor.newInstance} for a constructor. What the
     *       original throws (unwrapped from {@code InvocationTargetException}) becomes the
     *       throwable; reflection failures (wrong receiver or arguments) do too.</li>
     *   <li>After-callbacks run in reverse order, for exactly the callbacks whose before-callback
     *       ran. They see result and throwable and may set the result.</li>
     *   <li>The call returns the result, or throws the throwable unchanged (checked ones too,
     *       although this method declares none).</li>
     * </ol>
     * An exception thrown by a callback itself is logged and undoes what that callback set; the
     * call goes on with the next callback.
     *
     * <p>Constructors: pass {@code thisObject == null}. The entry creates the instance; before-
     * callbacks see {@code thisObject == null}, after-callbacks see the new instance, and the entry
     * returns it (null if a before-callback cut the call short or it threw).
     *
     * <p>Calling from the hooked member's own body: the original runs that same body again, so
     * the body first asks {@link #enteringOriginal} whether it is that run:
     * <pre>{@code
     * public boolean like(String id) {
     *     if (!XposedBridge.enteringOriginal(LIKE)) return (Boolean) XposedBridge.invokeHooked(LIKE, this, new Object[] {id});
     *     ... the plain body ...
     * }}</pre>
     * With no callbacks on {@code member} the original is simply called.
     *
     * @param member the hooked method or constructor
     * @param thisObject the receiver; null for static methods and constructors
     * @param args the arguments (null means none); primitives boxed
     * @return the result (boxed for primitive return types; null for void), or for a constructor
     *         the new instance
     */
    public static Object invokeHooked(Member member, Object thisObject, Object[] args) {
        if (!(member instanceof Method) && !(member instanceof Constructor)) {
            throw new IllegalArgumentException("Only methods and constructors can be called: " + member);
        }
        if (member instanceof Constructor && thisObject != null) {
            throw new IllegalArgumentException("A constructor is called with thisObject == null; the entry creates the instance");
        }
        List<XC_MethodHook> snapshot = HOOKS.get(member);
        XC_MethodHook[] callbacks = snapshot == null
                ? new XC_MethodHook[0]
                : snapshot.toArray(new XC_MethodHook[0]);
        XC_MethodHook.MethodHookParam param =
                new XC_MethodHook.MethodHookParam(thisObject, args == null ? new Object[0] : args.clone());

        int ran = 0;
        while (ran < callbacks.length) {
            XC_MethodHook callback = callbacks[ran];
            ran++;
            try {
                callback.beforeHookedMethod(param);
            } catch (Throwable failure) {
                logCallbackFailure("before", callback, member, failure);
                param.restore(null, null, false);
                continue;
            }
            if (param.returnsEarly()) break;
        }

        if (!param.returnsEarly()) {
            try {
                Object produced = callOriginal(member, param.thisObject, param.args);
                if (member instanceof Constructor) {
                    // In the real framework a hooked constructor runs on an instance the runtime
                    // has already allocated, so before-callbacks see it as a non-null thisObject;
                    // in this stub the instance exists only once newInstance returns, and is
                    // stored here.
                    param.thisObject = produced;
                    param.setOutcome(null, null);
                } else {
                    param.setOutcome(produced, null);
                }
            } catch (InvocationTargetException thrown) {
                param.setOutcome(null, thrown.getCause());
            } catch (Throwable thrown) {
                param.setOutcome(null, thrown);
            }
        }

        for (int i = ran - 1; i >= 0; i--) {
            XC_MethodHook callback = callbacks[i];
            Object result = param.getResult();
            Throwable throwable = param.getThrowable();
            boolean returnEarly = param.returnsEarly();
            try {
                callback.afterHookedMethod(param);
            } catch (Throwable failure) {
                logCallbackFailure("after", callback, member, failure);
                param.restore(result, throwable, returnEarly);
            }
        }

        if (param.hasThrowable()) throw XposedBridge.<RuntimeException>sneaky(param.getThrowable());
        if (member instanceof Constructor) return param.thisObject;
        return checkedResult((Method) member, param.getResult());
    }

    /**
     * Tells a hooked member's body whether it is being run as the original by {@link #invokeHooked}
     * on this thread. It answers true once per such run (the first ask claims it), so a later,
     * ordinary call of the same member from inside the body is routed through the hooks again.
     */
    public static boolean enteringOriginal(Member member) {
        Member pending = ORIGINAL_PENDING.get();
        if (pending != null && pending.equals(member)) {
            ORIGINAL_PENDING.remove();
            return true;
        }
        return false;
    }

    private static Object callOriginal(Member member, Object thisObject, Object[] args)
            throws IllegalAccessException, InvocationTargetException, InstantiationException {
        Member outer = ORIGINAL_PENDING.get();
        ORIGINAL_PENDING.set(member);
        try {
            if (member instanceof Method) {
                Method method = (Method) member;
                XposedHelpers.makeAccessible(method);
                return method.invoke(thisObject, args);
            }
            Constructor<?> constructor = (Constructor<?>) member;
            XposedHelpers.makeAccessible(constructor);
            return constructor.newInstance(args);
        } finally {
            if (outer == null) ORIGINAL_PENDING.remove();
            else ORIGINAL_PENDING.set(outer);
        }
    }

    /** What a real call would do with a result a callback set: unbox it, or fail as the caller would. */
    private static Object checkedResult(Method method, Object result) {
        Class<?> type = method.getReturnType();
        if (type == void.class) return null;
        if (type.isPrimitive()) {
            if (result == null) {
                throw new NullPointerException("null result for " + method + " returning " + type.getName());
            }
            if (BOXES.get(type) != result.getClass()) {
                throw new ClassCastException(result.getClass().getName() + " returned for " + method
                        + " returning " + type.getName());
            }
        } else if (result != null && !type.isInstance(result)) {
            throw new ClassCastException(result.getClass().getName() + " returned for " + method
                    + " returning " + type.getName());
        }
        return result;
    }

    private static void logCallbackFailure(String phase, XC_MethodHook callback, Member member, Throwable failure) {
        StringWriter trace = new StringWriter();
        failure.printStackTrace(new PrintWriter(trace));
        log("error in " + phase + "-callback " + callback.getClass().getName() + " of " + member
                + "; the call goes on\n" + trace);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
