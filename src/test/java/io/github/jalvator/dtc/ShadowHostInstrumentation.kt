/*
 * Each of the five activity callbacks is split on XposedBridge.enteringOriginal: a plain entry
 * hands the callback's Method, the real Instrumentation and the arguments to
 * XposedBridge.invokeHooked and returns, while the entry made by that hooked chain's original run
 * goes to the framework body through a @Direct reflector. The companion's Method objects are the
 * keys both bridge calls receive, so each callback is paired with its own hooks. The check must
 * come first, because the original run comes back into this same shadow method and would otherwise
 * be handed to the hooks again.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.app.Instrumentation
import android.os.Bundle
import de.robv.android.xposed.XposedBridge
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The framework's patched entry of Instrumentation's activity callbacks: each call runs through the
 * hooks of the Xposed stand-in (XposedBridge.invokeHooked), whose original run does the real callback once.
 * Register with @Config(shadows = [ShadowHostInstrumentation::class]); Robolectric's own shadow stays in force.
 */
@Implements(Instrumentation::class)
class ShadowHostInstrumentation : ShadowInstrumentation() {
    @Implementation
    protected fun callActivityOnCreate(activity: Activity, icicle: Bundle?) {
        if (!XposedBridge.enteringOriginal(CREATE)) {
            XposedBridge.invokeHooked(CREATE, realObject, arrayOf(activity, icicle))
            return
        }
        // @Direct runs Instrumentation's own body rather than this shadow, so this call does not
        // come back to the check.
        original().callActivityOnCreate(activity, icicle)
    }

    @Implementation
    protected fun callActivityOnResume(activity: Activity) {
        if (!XposedBridge.enteringOriginal(RESUME)) {
            XposedBridge.invokeHooked(RESUME, realObject, arrayOf(activity))
            return
        }
        original().callActivityOnResume(activity)
    }

    @Implementation
    protected fun callActivityOnPause(activity: Activity) {
        if (!XposedBridge.enteringOriginal(PAUSE)) {
            XposedBridge.invokeHooked(PAUSE, realObject, arrayOf(activity))
            return
        }
        original().callActivityOnPause(activity)
    }

    @Implementation
    protected fun callActivityOnDestroy(activity: Activity) {
        if (!XposedBridge.enteringOriginal(DESTROY)) {
            XposedBridge.invokeHooked(DESTROY, realObject, arrayOf(activity))
            return
        }
        original().callActivityOnDestroy(activity)
    }

    @Implementation
    protected fun callActivityOnSaveInstanceState(activity: Activity, outState: Bundle) {
        if (!XposedBridge.enteringOriginal(SAVE)) {
            XposedBridge.invokeHooked(SAVE, realObject, arrayOf(activity, outState))
            return
        }
        original().callActivityOnSaveInstanceState(activity, outState)
    }

    /**
     * Built on each call and bound to realObject, the Instrumentation this shadow stands for.
     */
    private fun original() = reflector(Original::class.java, realObject)

    @ForType(Instrumentation::class)
    interface Original {
        @Direct fun callActivityOnCreate(activity: Activity, icicle: Bundle?)
        @Direct fun callActivityOnResume(activity: Activity)
        @Direct fun callActivityOnPause(activity: Activity)
        @Direct fun callActivityOnDestroy(activity: Activity)
        @Direct fun callActivityOnSaveInstanceState(activity: Activity, outState: Bundle)
    }

    private companion object {
        /**
         * getDeclaredMethod needs the exact Java parameter types, so the Bundle? arguments are
         * looked up as Bundle; a missing signature throws NoSuchMethodException when the companion
         * is first used.
         */
        val CREATE = Instrumentation::class.java.getDeclaredMethod("callActivityOnCreate", Activity::class.java, Bundle::class.java)
        val RESUME = Instrumentation::class.java.getDeclaredMethod("callActivityOnResume", Activity::class.java)
        val PAUSE = Instrumentation::class.java.getDeclaredMethod("callActivityOnPause", Activity::class.java)
        val DESTROY = Instrumentation::class.java.getDeclaredMethod("callActivityOnDestroy", Activity::class.java)
        val SAVE = Instrumentation::class.java.getDeclaredMethod("callActivityOnSaveInstanceState", Activity::class.java, Bundle::class.java)
    }
}
