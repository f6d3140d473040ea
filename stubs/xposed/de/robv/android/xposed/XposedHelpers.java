// Stand-in for the Xposed framework API (not served by any package registry here), written for
// this project from the module's own calls: only the members the module uses.
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reflection helpers. Lookups that find nothing throw errors, not checked exceptions:
 * {@link ClassNotFoundError}, {@link NoSuchMethodError}, {@link NoSuchFieldError}. A method called
 * through {@link #callMethod} or {@link #callStaticMethod} runs through
 * {@link XposedBridge#invokeHooked}, so its hooks run, and what it throws arrives wrapped in an
 * {@link InvocationTargetError}.
 */
public final class XposedHelpers {
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<>();
    private static final Map<Class<?>, Class<?>> BOXES = new HashMap<>();

    static {
        Class<?>[] primitives = {boolean.class, byte.class, char.class, short.class, int.class, long.class,
            float.class, double.class, void.class};
        Class<?>[] boxes = {Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class,
            Float.class, Double.class, Void.class};
        for (int i = 0; i < primitives.length; i++) {
            PRIMITIVES.put(primitives[i].getName(), primitives[i]);
            BOXES.put(primitives[i], boxes[i]);
        }
    }

    private XposedHelpers() {
    }

    /** Thrown by {@link #findClass} when the class cannot be loaded; the cause says why. */
    public static final class ClassNotFoundError extends Error {
        private static final long serialVersionUID = 1L;

        public ClassNotFoundError(String detailMessage, Throwable cause) {
            super(detailMessage, cause);
        }
    }

    /** Thrown by {@link #callMethod} and {@link #callStaticMethod} when the called method threw; the cause is what it threw. */
    public static final class InvocationTargetError extends Error {
        private static final long serialVersionUID = 1L;

        public InvocationTargetError(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Loads a class by name without initialising it. Besides binary names ({@code a.B$C}) it takes
     * primitive names ({@code int}) and array forms with trailing {@code []}.
     *
     * @param classLoader the loader to use; null means the loader of this class
     * @throws ClassNotFoundError if there is no such class
     */
    public static Class<?> findClass(String className, ClassLoader classLoader) {
        // A null loader falls back to the loader of this class in this stub, whereas Xposed's
        // findClass substitutes the boot class loader, so with null there framework classes
        // resolve but app classes do not.
        ClassLoader loader = classLoader != null ? classLoader : XposedHelpers.class.getClassLoader();
        try {
            return loadClass(className, loader);
        } catch (ClassNotFoundException | LinkageError failure) {
            throw new ClassNotFoundError(className, failure);
        }
    }

    private static Class<?> loadClass(String name, ClassLoader loader) throws ClassNotFoundException {
        if (name.endsWith("[]")) {
            Class<?> component = loadClass(name.substring(0, name.length() - 2), loader);
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        Class<?> primitive = PRIMITIVES.get(name);
        if (primitive != null) return primitive;
        return Class.forName(name, false, loader);
    }

    /**
     * Hooks the method {@code clazz} itself declares (any access) with exactly the given parameter
     * types.
     *
     * @param parameterTypesAndCallback the parameter types, each a {@code Class} or a class name
     *        (loaded with {@code clazz}'s loader), followed by the {@link XC_MethodHook} as the last
     *        element
     * @throws IllegalArgumentException if the last element is not a callback, or a type is neither
     *         a Class nor a String
     * @throws NoSuchMethodError if {@code clazz} declares no such method
     * @throws ClassNotFoundError if a parameter type given by name cannot be loaded
     */
    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName,
            Object... parameterTypesAndCallback) {
        int count = parameterTypesAndCallback.length;
        if (count == 0 || !(parameterTypesAndCallback[count - 1] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback defined");
        }
        XC_MethodHook callback = (XC_MethodHook) parameterTypesAndCallback[count - 1];
        Class<?>[] types = new Class<?>[count - 1];
        for (int i = 0; i < count - 1; i++) {
            Object type = parameterTypesAndCallback[i];
            if (type instanceof Class) {
                types[i] = (Class<?>) type;
            } else if (type instanceof String) {
                types[i] = findClass((String) type, clazz.getClassLoader());
            } else {
                throw new IllegalArgumentException("parameter type must be a Class or a String: " + type);
            }
        }
        Method method;
        try {
            method = clazz.getDeclaredMethod(methodName, types);
        } catch (NoSuchMethodException missing) {
            throw new NoSuchMethodError(describe(clazz, methodName, types) + "#exact");
        }
        makeAccessible(method);
        return XposedBridge.hookMethod(method, callback);
    }

    /**
     * Calls the method {@code methodName} on {@code obj} that best fits the arguments:
     * looked up across the class, its superclasses and its interfaces, any access; the arguments
     * must be assignable to the parameters (boxed values to primitives, with widening; null to any
     * reference type), and among the fitting methods the most specific is chosen.
     *
     * @throws NoSuchMethodError if no method fits
     * @throws InvocationTargetError wrapping what the method threw
     */
    public static Object callMethod(Object obj, String methodName, Object... args) {
        if (obj == null) throw new NullPointerException("callMethod on null for " + methodName);
        Method method = findBestMatch(obj.getClass(), methodName, false, args);
        return invoke(method, obj, args);
    }

    /**
     * Calls the static method {@code methodName} of {@code clazz} (or a superclass) that best fits
     * the arguments, chosen as in {@link #callMethod}.
     *
     * @throws NoSuchMethodError if no static method fits
     * @throws InvocationTargetError wrapping what the method threw
     */
    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        // Only static methods are candidates in this stub, whereas Xposed's callStaticMethod ranks
        // every method of that name. Where an instance method fits best, Xposed fails when
        // invoking it without a receiver, while this stub throws NoSuchMethodError or picks a
        // static one.
        Method method = findBestMatch(clazz, methodName, true, args);
        return invoke(method, null, args);
    }

    /**
     * Reads the field {@code fieldName} of {@code obj}, declared by its class or a superclass, any
     * access (the most derived declaration wins).
     *
     * @throws NoSuchFieldError if there is no such field
     */
    public static Object getObjectField(Object obj, String fieldName) {
        if (obj == null) throw new NullPointerException("getObjectField on null for " + fieldName);
        Field field = findField(obj.getClass(), fieldName);
        try {
            return field.get(obj);
        } catch (IllegalAccessException failure) {
            IllegalAccessError error = new IllegalAccessError(failure.getMessage());
            error.initCause(failure);
            throw error;
        }
    }

    // ---------------------------------------------------------------------------------------

    private static Object invoke(Method method, Object receiver, Object[] args) {
        try {
            // Everything thrown here is wrapped in InvocationTargetError, whereas Xposed wraps
            // only what the target method itself threw. There an IllegalArgumentException from a
            // bad invocation is rethrown unchanged, and an IllegalAccessException becomes an
            // IllegalAccessError.
            return XposedBridge.invokeHooked(method, receiver, args == null ? new Object[0] : args);
        } catch (Throwable thrown) {
            throw new InvocationTargetError(thrown);
        }
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                makeAccessible(field);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
    }

    private static Method findBestMatch(Class<?> clazz, String methodName, boolean wantStatic, Object[] args) {
        Object[] actual = args == null ? new Object[0] : args;
        Class<?>[] argTypes = new Class<?>[actual.length];
        for (int i = 0; i < actual.length; i++) {
            argTypes[i] = actual[i] == null ? null : actual[i].getClass();
        }

        List<Method> fitting = new ArrayList<>();
        // This stub also searches interfaces, skips bridge methods and ranks by its own
        // specificity and exactness rule. Xposed's findMethodBest walks only the class and its
        // superclasses and keeps the closest match by parameter-distance comparison, so
        // interface-only methods are found here but not there, and ties may resolve differently.
        for (Method candidate : candidates(clazz, methodName)) {
            if (wantStatic && !Modifier.isStatic(candidate.getModifiers())) continue;
            if (candidate.isBridge()) continue;
            Class<?>[] params = candidate.getParameterTypes();
            if (params.length != actual.length) continue;
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                fits = argTypes[i] == null ? !params[i].isPrimitive() : convertible(argTypes[i], params[i]);
            }
            if (!fits) continue;
            // An override of a method already found (same parameter types) is hidden by the more derived one.
            boolean overridden = false;
            for (Method kept : fitting) {
                if (Arrays.equals(kept.getParameterTypes(), params)) {
                    overridden = true;
                    break;
                }
            }
            if (!overridden) fitting.add(candidate);
        }
        if (fitting.isEmpty()) {
            throw new NoSuchMethodError(describe(clazz, methodName, argTypes) + "#bestmatch");
        }

        // Keep the methods no other fitting method is strictly more specific than; among those take
        // the one whose parameters match the argument classes most exactly, the first found (most
        // derived class) on a tie.
        Method best = null;
        int bestScore = -1;
        for (Method candidate : fitting) {
            boolean dominated = false;
            for (Method other : fitting) {
                if (other != candidate && moreSpecific(other, candidate) && !moreSpecific(candidate, other)) {
                    dominated = true;
                    break;
                }
            }
            if (dominated) continue;
            int score = exactness(candidate.getParameterTypes(), argTypes);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        if (best == null) best = fitting.get(0);
        makeAccessible(best);
        return best;
    }

    /** Methods named {@code methodName}: declared ones from the class up, then those of all interfaces. */
    private static List<Method> candidates(Class<?> clazz, String methodName) {
        List<Method> found = new ArrayList<>();
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName)) found.add(method);
            }
            collectInterfaces(c, interfaces);
        }
        for (Class<?> i : interfaces) {
            for (Method method : i.getDeclaredMethods()) {
                if (method.getName().equals(methodName)) found.add(method);
            }
        }
        return found;
    }

    private static void collectInterfaces(Class<?> c, Set<Class<?>> into) {
        for (Class<?> i : c.getInterfaces()) {
            if (into.add(i)) collectInterfaces(i, into);
        }
    }

    /** Whether every parameter of {@code a} could be passed where {@code b} wants its parameter. */
    private static boolean moreSpecific(Method a, Method b) {
        Class<?>[] pa = a.getParameterTypes();
        Class<?>[] pb = b.getParameterTypes();
        for (int i = 0; i < pa.length; i++) {
            if (!convertible(pa[i], pb[i])) return false;
        }
        return true;
    }

    private static int exactness(Class<?>[] params, Class<?>[] argTypes) {
        int score = 0;
        for (int i = 0; i < params.length; i++) {
            if (argTypes[i] == null) continue;
            Class<?> param = params[i].isPrimitive() ? BOXES.get(params[i]) : params[i];
            if (param == argTypes[i]) score++;
        }
        return score;
    }

    /**
     * Whether a value of type {@code from} may be passed for a parameter of type {@code to}, as
     * reflection passes it: a wrapper unboxes to its primitive, primitives widen, references must
     * be assignable.
     */
    private static boolean convertible(Class<?> from, Class<?> to) {
        if (to.isPrimitive()) {
            Class<?> primitive = from.isPrimitive() ? from : unbox(from);
            return primitive != null && widens(primitive, to);
        }
        if (from.isPrimitive()) return to.isAssignableFrom(BOXES.get(from));
        return to.isAssignableFrom(from);
    }

    private static Class<?> unbox(Class<?> boxed) {
        for (Map.Entry<Class<?>, Class<?>> entry : BOXES.entrySet()) {
            if (entry.getValue() == boxed && entry.getKey() != void.class) return entry.getKey();
        }
        return null;
    }

    /** Identity or primitive widening conversion. */
    private static boolean widens(Class<?> from, Class<?> to) {
        if (from == to) return true;
        if (from == byte.class) {
            return to == short.class || to == int.class || to == long.class || to == float.class || to == double.class;
        }
        if (from == short.class || from == char.class) {
            return to == int.class || to == long.class || to == float.class || to == double.class;
        }
        if (from == int.class) return to == long.class || to == float.class || to == double.class;
        if (from == long.class) return to == float.class || to == double.class;
        if (from == float.class) return to == double.class;
        return false;
    }

    /** Opens a member for reflection where the module system allows it; elsewhere the access check decides. */
    static void makeAccessible(java.lang.reflect.AccessibleObject member) {
        try {
            member.setAccessible(true);
        } catch (RuntimeException closed) {
            // e.g. a member of a JDK-internal class: left as it is
        }
    }

    private static String describe(Class<?> clazz, String methodName, Class<?>[] types) {
        StringBuilder text = new StringBuilder(clazz.getName()).append('#').append(methodName).append('(');
        for (int i = 0; i < types.length; i++) {
            if (i > 0) text.append(',');
            text.append(types[i] == null ? "null" : types[i].getName());
        }
        return text.append(')').toString();
    }
}
