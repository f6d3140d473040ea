/*
 * Decides, from a CleanNode tree, which views to hide for a clean screen and which views to adjust
 * for opacity, by matching simple names, class names, kinds and label texts. The clean plan
 * gathers targets through claimed and containers. It then drops anything inside a comment subtree
 * or a kept danmaku subtree, and splits ancestors of those subtrees into their children.
 * planOpacity sorts matches into three groups and keeps only the outermost members of each,
 * ignoring the comment area.
 */
package io.github.jalvator.dtc

private const val COMMENT_PACKAGE = "com.ss.android.ugc.aweme.comment."
private val DANMAKU_NAMES = setOf("DanmakuView", "DDanmakuComposeView", "DanmakuVisibilityFrameLayout", "DanmakuAsyncRenderParent")
private val CONTAINER_NAMES = setOf(
    "FeedRightScaleView", "MainTitleBarContainer", "MeasureOnceFrameLayout", "AdHalfWebPageContainer",
    "ConsumeCommentStickerOldView", "MeasureOnceRelativeLayout2", "MeasureOnceRelativeLayout",
    "InterceptTouchRelativeLayout", "EnterBottomLayout",
)

fun planCleanScreen(root: CleanNode, keepDanmakuInClean: Boolean = false, keepDanmakuInComments: Boolean = false): CleanPlan = planCleanScreenWithCommentState(root, keepDanmakuInClean, keepDanmakuInComments, null)

fun planCleanScreenWithCommentState(root: CleanNode, keepDanmakuInClean: Boolean, keepDanmakuInComments: Boolean, commentPanelOpen: Boolean?): CleanPlan {
    // An explicit commentPanelOpen wins, and null falls back to looking for any shown view from
    // the comment package.
    val commentsOpen = commentPanelOpen ?: root.descendants().any { it.visible && it.className.startsWith(COMMENT_PACKAGE) }
    // keepDanmakuInComments counts only while comments are open, so false and true with comments
    // open gives true, and with comments closed gives false.
    val keepDanmaku = keepDanmakuInClean || (keepDanmakuInComments && commentsOpen)
    val all = root.descendants()
    val targets = linkedSetOf<CleanNode>()
    for (view in all) claimed(view, targets, keepDanmaku)
    for (container in containers(root)) targets.add(container)
    // Comment views, and kept danmaku views, must survive with their whole subtree
    val protectedRoots = all.filter { it.className.startsWith(COMMENT_PACKAGE) || (keepDanmaku && it.simpleName in DANMAKU_NAMES) }
    return CleanPlan(targetsOutsideProtectedSubtrees(targets, protectedRoots))
}

fun planOpacity(root: CleanNode): OpacityPlan {
    val hideIfStable = linkedSetOf<CleanNode>()
    val hideAlways = linkedSetOf<CleanNode>()
    val restore = linkedSetOf<CleanNode>()
    for (node in root.descendants()) {
        when (node.simpleName) {
            "MainBottomTabContainer" -> hideIfStable.add(node)
            "MeasureOnceFrameLayout" -> hideIfStable.add(node)
            "FpsControlFrameLayout" -> {
                // This view is restored only when some descendant text contains or equals one of
                // two fixed labels; otherwise it joins no group.
                val channelTab = node.descendants().any {
                    it.kind == CleanNode.Kind.TEXT && ((it.text ?: "").contains("同款") || it.text == "听抖音")
                }
                if (channelTab) restore.add(node)
            }
            "MusicCoverContainerLayout" -> restore.add(node)
            "AdHalfWebPageContainer" -> hideIfStable.add(node)
            "MeasureOnceRelativeLayout2" -> restore.add(node)
            "FeedRightScaleView" -> restore.add(node)
            "MainTitleBar" -> hideAlways.add(node)
            "AwemeIntroInfoLayout" -> hideIfStable.add(node)
            "MainTabStripNew" -> hideAlways.add(node)
        }
        when {
            node.kind == CleanNode.Kind.SEEK_BAR -> hideIfStable.add(node)
            node.kind == CleanNode.Kind.TEXT && node.text == "全屏观看" -> node.parent?.let { hideIfStable.add(it) }
        }
    }
    val comments = commentViews(root)
    // Keeps only views outside the comment area that have no selected, non-comment ancestor
    fun outermost(views: Set<CleanNode>): List<Any> = views
        .filter { it !in comments }
        .filter { candidate -> generateSequence(candidate.parent) { it.parent }.none { parent -> parent in views && parent !in comments } }
        .map { it.handle }
    return OpacityPlan(
        bottom = outermost(hideIfStable),
        top = outermost(hideAlways - hideIfStable),
        right = outermost(restore),
    )
}

/**
 * A target inside a protected subtree is dropped, and a target that is an ancestor of one is
 * replaced recursively by its children. For example, a root target with a protected grandchild
 * yields the root's other children plus the grandchild's siblings.
 */
private fun targetsOutsideProtectedSubtrees(targets: Collection<CleanNode>, protectedRoots: List<CleanNode>): List<Any> {
    val protectedSubtree = HashSet<CleanNode>()
    val protectedAncestors = HashSet<CleanNode>()
    for (root in protectedRoots) {
        protectedSubtree.add(root)
        protectedSubtree.addAll(root.descendants())
        var ancestor = root.parent
        while (ancestor != null) {
            protectedAncestors.add(ancestor)
            ancestor = ancestor.parent
        }
    }
    val output = linkedSetOf<CleanNode>()
    fun collect(node: CleanNode) {
        if (node in protectedSubtree) return
        if (node in protectedAncestors) {
            for (child in node.children) collect(child)
        } else {
            output.add(node)
        }
    }
    for (target in targets) collect(target)
    return output.map { it.handle }
}

/**
 * The comment area covers each comment-package view, its descendants and every ancestor, so
 * outermost neither returns these nodes nor lets them shadow their descendants.
 */
private fun commentViews(root: CleanNode): Set<CleanNode> {
    val comments = root.descendants().filter { it.className.startsWith(COMMENT_PACKAGE) }
    val keep = HashSet<CleanNode>()
    for (comment in comments) {
        keep.add(comment)
        keep.addAll(comment.descendants())
        var parent = comment.parent
        while (parent != null) { keep.add(parent); parent = parent.parent }
    }
    return keep
}

/**
 * Rules are checked in order and the first match wins, so a danmaku view that is kept is still
 * claimed and never reaches later rules. The result tells whether any rule matched.
 */
private fun claimed(view: CleanNode, targets: MutableSet<CleanNode>, keepDanmaku: Boolean): Boolean {
    val name = view.simpleName
    if (name == "MusicCoverContainerLayout") { targets.add(view); return true }
    if (name == "FpsControlFrameLayout") {
        targets.add(view)
        targets.addAll(view.descendants().filter { it.kind == CleanNode.Kind.RELATIVE })
        return true
    }
    if (name in DANMAKU_NAMES) { if (!keepDanmaku) targets.add(view); return true }
    if (name == "ProSeekBarView" || name == "CustomizedUISeekBar") { targets.add(view); return true }
    if (name == "MainBottomTabContainer" || name == "MainTitleBar" || name == "MainTabStripNew") { targets.add(view); return true }
    if (name == "AwemeIntroInfoLayout" || name == "MeasureOnceCheckDrawChildFrameLayout" || name == "HashTagInteractStickerViewNew") {
        targets.add(view); return true
    }
    if (view.kind == CleanNode.Kind.SEEK_BAR) { targets.add(view); return true }
    if (view.kind == CleanNode.Kind.TEXT && (view.text == "反馈" || view.text == "全屏观看")) {
        view.parent?.let { targets.add(it) }; return true
    }
    if (view.className == "androidx.constraintlayout.widget.ConstraintLayout" && claimsSearchBar(view)) { targets.add(view); return true }
    if (view.simpleName == "QLayout" && view.kind == CleanNode.Kind.RELATIVE && claimsMessageEntry(view)) { targets.add(view); return true }
    return false
}

private fun claimsSearchBar(layout: CleanNode): Boolean {
    for (node in layout.descendants()) when (node.kind) {
        // An EditText with no hint is skipped, and a hint longer than three characters qualifies.
        CleanNode.Kind.EDIT_TEXT -> if ((node.hint ?: continue).length > 3) return true
        CleanNode.Kind.TEXT -> {
            // The first text view with null text ends the search with false, even if later nodes
            // would match.
            val text = node.text ?: return false
            if (text == "搜索" || text == "转发到日常") return true
        }
        else -> Unit
    }
    return false
}

private fun claimsMessageEntry(layout: CleanNode): Boolean {
    for (node in layout.descendants()) {
        if (node.kind != CleanNode.Kind.TEXT && node.kind != CleanNode.Kind.EDIT_TEXT) continue
        // As in claimsSearchBar, null text on the first text-like node ends with false; an
        // EditText is matched by its text, not its hint.
        val text = node.text ?: return false
        if (text.contains("私信")) return true
    }
    return false
}

/**
 * A listed name qualifies only when its kind is LINEAR or FRAME, so a listed view that is a
 * RelativeLayout is skipped.
 */
private fun containers(root: CleanNode): List<CleanNode> = root.descendants().filter {
    it.simpleName in CONTAINER_NAMES && (it.kind == CleanNode.Kind.LINEAR || it.kind == CleanNode.Kind.FRAME)
}
