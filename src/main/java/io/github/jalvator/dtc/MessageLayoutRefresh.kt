/*
 * Forces a text renderer to lay its text out again for a new width by clearing its precomputed
 * layout and then calling its width-taking rebuild method through reflection.
 */
package io.github.jalvator.dtc

/**
 * All field and method lookups run once, here, and throw at construction if the renderer class
 * lacks any of them.
 */
class MessageLayoutRefresh(renderer: Class<*>) {
    private val precomputed = renderer.getDeclaredField("mPreComputedStaticLayout").apply { isAccessible = true }
    private val staticLayout = renderer.getDeclaredField("staticLayout").apply { isAccessible = true }
    private val boringLayout = renderer.getDeclaredField("boringLayout").apply { isAccessible = true }
    private val rebuildMethod = renderer.getDeclaredMethod("LIZIZ", Int::class.javaPrimitiveType!!).apply { isAccessible = true }

    /**
     * Returns false without touching the view for a zero or negative width. A failing rebuild
     * rethrows after the three layouts are restored.
     */
    fun rebuild(view: Any, contentWidth: Int): Boolean {
        if (contentWidth <= 0) return false
        val oldPrecomputed = precomputed.get(view)
        val oldStatic = staticLayout.get(view)
        val oldBoring = boringLayout.get(view)
        // Drop the precomputed layout so the rebuild measures the text again;
        // all layouts are restored if the rebuild fails.
        precomputed.set(view, null)
        try {
            rebuildMethod.invoke(view, contentWidth)
            return true
        } catch (exception: Exception) {
            precomputed.set(view, oldPrecomputed)
            staticLayout.set(view, oldStatic)
            boringLayout.set(view, oldBoring)
            throw exception
        }
    }
}
