// Stand-in for the host's count formatter: like and comment counts shortened to 万 (w) and 亿 units.
package com.ss.android.ugc.aweme.feed

import de.robv.android.xposed.XposedBridge

object CountFormatter {
    private val FORMAT = CountFormatter::class.java.getDeclaredMethod("format", Long::class.javaPrimitiveType)

    @JvmStatic
    fun format(count: Long): String {
        if (!XposedBridge.enteringOriginal(FORMAT)) return XposedBridge.invokeHooked(FORMAT, null, arrayOf(count)) as String
        val zero = "0"
        val tenThousand = "w"
        val hundredMillion = "亿"
        if (count <= 0L) return zero
        if (count < 10_000L) return count.toString()
        val (value, unit) = if (count < 100_000_000L) count / 1_000L to tenThousand else count / 10_000_000L to hundredMillion
        return StringBuilder().append(value / 10.0).append(unit).toString()
    }
}
