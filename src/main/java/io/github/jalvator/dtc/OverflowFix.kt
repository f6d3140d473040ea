/*
 * Shrinks video and photo views so they fit the screen, using Xposed hooks that run only while the
 * overflow settings are on. install tries the video hook first and logs any failure instead of
 * throwing, then installs each photo target on its own, so one missing target does not block the
 * other. The video hook rewrites the height and width arguments of a static resize method before
 * it runs, while the photo hooks resize the view's layout params after a call returns true on the
 * main thread. Both pass the arithmetic to OverflowSizing.fit and read settings on each call, so
 * toggling a setting needs no reinstall.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Looper
import android.view.View
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.reflect.Modifier

class OverflowFix(
    private val scan: Queries.Scan,
    private val loader: ClassLoader,
    private val settings: Settings.Host,
) {
    fun install() {
        // Catches lookup failures such as getMethod below throwing, so the photo hooks still get
        // installed.
        runCatching(::installVideo).onFailure {
            XposedBridge.log("DTC overflow video unavailable: $it")
        }
        installPhoto()
    }

    private fun installVideo() {
        val target = scan.optional("video-resize", loader)
            ?: return XposedBridge.log("DTC overflow video target unavailable")
        val parameters = target.parameterTypes
        // The exact signature check guarantees that the argument indices 0, 1 and 4 used in the
        // hook have the expected types, and a mismatch logs and leaves the method unhooked.
        if (parameters.size != 6 || parameters[0] != Int::class.javaPrimitiveType
            || parameters[1] != Int::class.javaPrimitiveType
            || parameters[2] != Int::class.javaPrimitiveType
            || parameters[3] != View::class.java
            || parameters[4].name != "com.ss.android.ugc.aweme.feed.model.Aweme"
            || parameters[5] != String::class.java
            || target.returnType != Void.TYPE
            || !Modifier.isStatic(target.modifiers)
        ) {
            XposedBridge.log("DTC overflow unsupported video resize signature")
            return
        }
        // Resolved once at install, and a missing method throws into install's runCatching.
        val awemeType = parameters[4].getMethod("getAwemeType")
        XposedBridge.hookMethod(target, object : XC_MethodHook() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                // The hook stays installed but does nothing while both axes are off.
                if (!settings.overflowX() && !settings.overflowY()) return
                val aweme = param.args[4] ?: return
                val kind = awemeType.invoke(aweme) as? Int ?: return
                // Only types 0 and 4 are resized, and every other value passes through untouched.
                if (kind != 0 && kind != 4) return
                val height = param.args[0] as? Int ?: return
                val width = param.args[1] as? Int ?: return
                val screen = Resources.getSystem().displayMetrics
                // Example with vertical on: height 2500, width 1080 and screen height 2000 give a
                // scale of 0.8, so the result is 2000 by 864.
                val fitted = OverflowSizing.fit(
                    height = height,
                    width = width,
                    maxHeight = screen.heightPixels,
                    maxWidth = screen.widthPixels,
                    horizontal = settings.overflowX(),
                    vertical = settings.overflowY(),
                )
                // Writing into args changes the values the original method receives.
                param.args[0] = fitted.height
                param.args[1] = fitted.width
            }
        })
        XposedBridge.log("DTC overflow video installed: ${target.declaringClass.name}#${target.name}")
    }

    private fun installPhoto() {
        // The enum is part of both photo signatures, so without it neither target can be resolved.
        val enumClass = runCatching { XposedHelpers.findClass(PHOTO_ENUM, loader) }
            .getOrElse {
                XposedBridge.log("DTC overflow photo enum unavailable: $it")
                return
            }
        // Parameter lists must match exactly for getDeclaredMethod; the first target ends in boxed
        // Integer, the second in primitive int.
        listOf(
            Triple("X.0npI", "LJJ", arrayOf<Class<*>?>(View::class.java, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, enumClass, Int::class.javaObjectType)),
            Triple("X.0npL", "LJFF", arrayOf<Class<*>?>(View::class.java, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Float::class.javaPrimitiveType, enumClass, Int::class.javaPrimitiveType)),
        ).forEach { (owner, method, parameters) ->
            runCatching { installPhotoTarget(owner, method, parameters) }
                .onFailure { XposedBridge.log("DTC overflow photo target unavailable $owner#$method: $it") }
        }
    }

    private fun installPhotoTarget(owner: String, method: String, parameters: Array<Class<*>?>) {
        // getDeclaredMethod ignores inherited methods and throws when none matches, and the caller
        // logs that error.
        val target = XposedHelpers.findClass(owner, loader)
            .getDeclaredMethod(method, *parameters)
        if (target.returnType != Boolean::class.javaPrimitiveType) {
            throw IllegalStateException("Unexpected photo return type")
        }
        XposedBridge.hookMethod(target, object : XC_MethodHook() {
            override fun afterHookedMethod(param: MethodHookParam) {
                // Acts only after a normal true result on the main thread, because layout params
                // must be changed on the UI thread.
                if (!settings.imageOverflowX() || param.hasThrowable()
                    || param.result != true || Looper.myLooper() != Looper.getMainLooper()
                ) return
                val view = param.args.firstOrNull() as? View ?: return
                // Skips views whose context unwraps to no Activity, or to one that Screens.isFeed
                // rejects.
                activityFrom(view.context)?.takeIf(Screens::isFeed) ?: return
                val layout = view.layoutParams ?: return
                // Non-positive sizes include MATCH_PARENT and WRAP_CONTENT, which have no pixel
                // size to scale.
                if (layout.width <= 0 || layout.height <= 0) return
                // The root width is 0 before the first layout, so the display width stands in
                // until then.
                val rootWidth = view.rootView.width.takeIf { it > 0 }
                    ?: view.resources.displayMetrics.widthPixels
                // An unbounded height with vertical off limits only the width; for example 1500 by
                // 1200 in a 1080-wide root scales by 0.9 to 1350 by 1080.
                val fitted = OverflowSizing.fit(
                    height = layout.height,
                    width = layout.width,
                    maxHeight = Int.MAX_VALUE,
                    maxWidth = rootWidth,
                    horizontal = true,
                    vertical = false,
                )
                // An unchanged width means nothing was shrunk, so the early return avoids
                // reassigning params and triggering another layout request.
                if (fitted.width == layout.width) return
                layout.width = fitted.width
                layout.height = fitted.height
                view.layoutParams = layout
            }
        })
        XposedBridge.log("DTC overflow photo installed: $owner#$method")
    }

    /**
     * Follows baseContext links until it reaches an Activity, and returns null when it meets a
     * non-wrapper or a null base, or when the depth runs out.
     */
    private fun activityFrom(initial: Context): Activity? {
        var context: Context? = initial
        repeat(MAX_CONTEXT_DEPTH) {
            if (context is Activity) return context as Activity
            context = (context as? ContextWrapper)?.baseContext ?: return null
        }
        return null
    }

    private companion object {
        /**
         * Caps the unwrap loop, so a very deep or cyclic wrapper chain cannot spin forever.
         */
        const val MAX_CONTEXT_DEPTH = 12
        const val PHOTO_ENUM = "X.0njV"
    }
}
