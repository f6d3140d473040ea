/*
 * A mutable tree node built from a view snapshot, where handle keeps the underlying object. add
 * links the parent and appends the child, and descendants flattens the subtree below a node.
 */
package io.github.jalvator.dtc

class CleanNode(
    val simpleName: String,
    val className: String,
    val text: String?,
    val hint: String?,
    val kind: Kind,
    val handle: Any,
    val idName: String? = null,
    val visible: Boolean = true
) {
    var parent: CleanNode? = null
        private set
    val children = ArrayList<CleanNode>()

    /**
     * Returns the parent, not the child, so calls can be chained to add siblings.
     */
    fun add(child: CleanNode): CleanNode {
        child.parent = this
        children.add(child)
        return this
    }

    /**
     * Depth-first and pre-order, excluding this node: A with children B (holding C) and D gives
     * [B, C, D].
     */
    fun descendants(): List<CleanNode> {
        val out = ArrayList<CleanNode>()
        fun walk(node: CleanNode) {
            for (child in node.children) {
                out.add(child)
                walk(child)
            }
        }
        walk(this)
        return out
    }

    enum class Kind { LINEAR, FRAME, RELATIVE, CONSTRAINT, SEEK_BAR, TEXT, EDIT_TEXT, OTHER }
}
