// Stand-in for the host's home tab builder X.0ZSS: LLJI builds the top tab ids, LJJJJ the bottom ones.
package X

import de.robv.android.xposed.XposedBridge

@Suppress("UNCHECKED_CAST")
class `0ZSS` {
    fun LJJJJ(): List<String> {
        if (!XposedBridge.enteringOriginal(BOTTOM)) return XposedBridge.invokeHooked(BOTTOM, this, arrayOf()) as List<String>
        return listOf("homepage_home", "homepage_familiar", "homepage_publish", "homepage_notification", "homepage_profile")
    }

    fun LLJI(): List<String> {
        if (!XposedBridge.enteringOriginal(TOP)) return XposedBridge.invokeHooked(TOP, this, arrayOf()) as List<String>
        return listOf("homepage_hot_container", "homepage_follow", "homepage_mall", "homepage_nearby")
    }

    private companion object {
        val BOTTOM = `0ZSS`::class.java.getDeclaredMethod("LJJJJ")
        val TOP = `0ZSS`::class.java.getDeclaredMethod("LLJI")
    }
}
