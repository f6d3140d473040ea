// Stand-in for the Xposed framework API (not served by any package registry here), written for
// this project from the module's own calls: only the members the module uses.
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.Map;

/**
 * A hook callback placed on a method or constructor with {@link XposedBridge#hookMethod} (or the
 * helpers that call it). When the hooked member is called through {@link XposedBridge#invokeHooked},
 * {@link #beforeHookedMethod} runs before the original and {@link #afterHookedMethod} after it.
 * Both do nothing unless overridden.
 */
public abstract class XC_MethodHook {

    /**
     * The real no-argument constructor gives the callback the default priority, and the real
     * framework runs callbacks on a member by priority; this stub keeps no priority, so only
     * registration order counts.
     */
    public XC_MethodHook() {
    }

    /**
     * Runs before the original. It may change {@link MethodHookParam#args}, or call
     * {@link MethodHookParam#setResult}, which skips the original and the before-callbacks
     * registered after this one.
     */
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    /**
     * Runs after the original (or after a before-callback cut the call short). It sees the result
     * and the throwable and may set the result instead.
     */
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /** The state of one call of a hooked member, shared by every callback of that call. */
    public static final class MethodHookParam {
        /** The object the member is called on; null for static methods, and for a constructor until it has run. */
        public Object thisObject;
        /** The arguments; callbacks may replace elements before the original runs. */
        public Object[] args;

        private Object result;
        private Throwable throwable;
        private boolean returnEarly;
        private Map<String, Object> extras;

        MethodHookParam(Object thisObject, Object[] args) {
            this.thisObject = thisObject;
            this.args = args;
        }

        /** The call's result so far: null before the original has run, and for void methods and constructors. */
        public Object getResult() {
            return result;
        }

        /**
         * Sets the call's result and clears any throwable. From a before-callback this skips the
         * original method.
         */
        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        /** The throwable the call will end with, or null. */
        public Throwable getThrowable() {
            // The real MethodHookParam also has setThrowable, which lets a callback end the call
            // with an exception; in this stub a throwable can come only from the original.
            return throwable;
        }

        /** Whether the call currently ends with a throwable. */
        public boolean hasThrowable() {
            return throwable != null;
        }

        /** A value stored by any callback of this call under {@code key}, or null. */
        public synchronized Object getObjectExtra(String key) {
            return extras == null ? null : extras.get(key);
        }

        /** Stores a value for the rest of this call (for example from a before- to an after-callback). */
        public synchronized void setObjectExtra(String key, Object value) {
            if (extras == null) extras = new HashMap<>();
            extras.put(key, value);
        }

        // Framework side, used by XposedBridge only.

        boolean returnsEarly() {
            return returnEarly;
        }

        /** Records what the original produced, without the early-return mark. */
        void setOutcome(Object result, Throwable throwable) {
            this.result = result;
            this.throwable = throwable;
        }

        /** Puts back an outcome saved before a callback that then failed. */
        void restore(Object result, Throwable throwable, boolean returnEarly) {
            this.result = result;
            this.throwable = throwable;
            this.returnEarly = returnEarly;
        }
    }

    /** Returned when a hook is placed; {@link #unhook()} removes it again. */
    public class Unhook {
        private final Member hookedMethod;

        Unhook(Member hookedMethod) {
            this.hookedMethod = hookedMethod;
        }

        /** Removes this callback from the member; calls that start afterwards no longer run it. */
        public void unhook() {
            XposedBridge.unhookMethod(hookedMethod, XC_MethodHook.this);
        }
    }
}
