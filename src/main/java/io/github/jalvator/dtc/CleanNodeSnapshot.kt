/*
 * Builds a CleanNode tree that mirrors a live view hierarchy. Each node is classified into a kind
 * and records its class names, text, hint, resource entry name and shown state, keeping the view
 * itself as the handle.
 */
package io.github.jalvator.dtc

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

private fun idNameOf(view: View): String? {
    if (view.id == View.NO_ID) return null
    // Returns null for views without an id, and for ids whose entry name the resources cannot
    // resolve.
    return try { view.resources.getResourceEntryName(view.id) } catch (e: Resources.NotFoundException) { null }
}

private const val CONSTRAINT = "androidx.constraintlayout.widget.ConstraintLayout"

fun snapshotOf(view: View): CleanNode {
    // Order matters: EditText extends TextView, so it is tested first, and ConstraintLayout is
    // matched only by exact class name, so its subclasses fall to OTHER.
    val kind = when {
        view is SeekBar -> CleanNode.Kind.SEEK_BAR
        view is EditText -> CleanNode.Kind.EDIT_TEXT
        view is TextView -> CleanNode.Kind.TEXT
        view is LinearLayout -> CleanNode.Kind.LINEAR
        view is FrameLayout -> CleanNode.Kind.FRAME
        view is RelativeLayout -> CleanNode.Kind.RELATIVE
        view.javaClass.name == CONSTRAINT -> CleanNode.Kind.CONSTRAINT
        else -> CleanNode.Kind.OTHER
    }
    val node = CleanNode(
        simpleName = view.javaClass.simpleName,
        className = view.javaClass.name,
        text = (view as? TextView)?.text?.toString(),
        hint = (view as? EditText)?.hint?.toString(),
        kind = kind,
        handle = view,
        idName = idNameOf(view),
        visible = view.isShown,
    )
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) node.add(snapshotOf(view.getChildAt(i)))
    }
    return node
}
