package io.github.jalvator.dtc

import android.view.View
import java.lang.reflect.Method

// The single non-synthetic onClick(View) declared beside the anchor, or null.
internal fun likeClickListener(anchor: Method): Method? = try {
    // Zero or several matches both give null. Reflection failures also give null.
    anchor.declaringClass.declaredMethods.filter {
        it.name == "onClick" && it.parameterTypes.contentEquals(arrayOf(View::class.java)) &&
            !it.isSynthetic && !it.isBridge
    }.singleOrNull()
} catch (_: Throwable) {
    null
}
