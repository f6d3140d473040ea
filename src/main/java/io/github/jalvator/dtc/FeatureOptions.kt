/*
 * Holds every feature setting as one immutable value and converts it to and from a string-keyed
 * map. values() writes each field under its companion key constant, and fromValues() reads the
 * same keys back through small typed readers that fill in defaults for missing keys and throw
 * IllegalArgumentException on a wrong type or out-of-range value. The constructor defaults and the
 * reader defaults agree, so an empty map gives the same settings as FeatureOptions(). Converting
 * back with fromValues() only works while the numbers stay in their ranges and the hidden items
 * stay in the allowed id sets.
 */
package io.github.jalvator.dtc

/**
 * Immutable set of feature settings that converts to and from a key/value map.
 */
data class FeatureOptions(
    val opacityEnabled: Boolean = false,
    val opacityTop: Int = 100,
    val opacityBottom: Int = 100,
    val opacityRight: Int = 100,
    val hideTop: Boolean = false,
    val hideBottom: Boolean = false,
    val hiddenTop: Set<String> = emptySet(),
    val hiddenBottom: Set<String> = emptySet(),
    val blockResume: Boolean = false,
    val longVideoEnabled: Boolean = false,
    val longVideoMinutes: Int = 10,
    val pauseCompleted: Boolean = false,
    val keepDanmakuInClean: Boolean = false,
    val keepDanmakuInComments: Boolean = false,
    val preventMessageRecall: Boolean = false,
    val keepViewOnceMessages: Boolean = false,
    val showMessageSendTime: Boolean = false,
    val keepFeedOnReturn: Boolean = false,
    val keepUnavailableVideo: Boolean = false,
    val preventMessageRecall2: Boolean = false,
    val repeatMessage: Boolean = false,
    val replyBySwipe: Boolean = false,
    val followSystemTheme: Boolean = false,
    val hideAvatarRing: Boolean = false,
    val hideAvatarFollow: Boolean = false,
    val showExactCounts: Boolean = false,
    val blockReadReceipt: Boolean = false,
    val blockTypingStatus: Boolean = false,
    val hideProfileVisits: Boolean = false,
    val cleanShareLink: Boolean = false,
    val doubleTapClean: Boolean = true,
    val disableDoubleTapDigg: Boolean = true,
    val hideStatusBar: Boolean = false,
    val hideNavigationBar: Boolean = false,
    val confirmActions: Boolean = true
) {
    /** Whether any feature that works on chat message rows is enabled. */
    fun needsChatRows(): Boolean = showMessageSendTime || repeatMessage || replyBySwipe

    /**
     * Writes all 35 fields, one entry each, using the same keys that KEYS collects. Booleans, Ints
     * and Sets are stored as-is, so fromValues() can read them back with its casts. fromValues()
     * re-checks the values, so a map built from an instance with, say, opacityTop = 0 is rejected
     * there.
     */
    fun values(): Map<String, Any> = mapOf(
        OPACITY to opacityEnabled,
        TOP_ALPHA to opacityTop,
        BOTTOM_ALPHA to opacityBottom,
        RIGHT_ALPHA to opacityRight,
        HIDE_TOP to hideTop,
        HIDE_BOTTOM to hideBottom,
        TOP_ITEMS to hiddenTop.toSet(),
        BOTTOM_ITEMS to hiddenBottom.toSet(),
        BLOCK_RESUME to blockResume,
        LONG_VIDEO to longVideoEnabled,
        LONG_VIDEO_MINUTES to longVideoMinutes,
        PAUSE_COMPLETED to pauseCompleted,
        KEEP_DANMAKU_CLEAN to keepDanmakuInClean,
        KEEP_DANMAKU_COMMENTS to keepDanmakuInComments,
        PREVENT_MESSAGE_RECALL to preventMessageRecall,
        KEEP_VIEW_ONCE to keepViewOnceMessages,
        MESSAGE_SEND_TIME to showMessageSendTime,
        KEEP_FEED_ON_RETURN to keepFeedOnReturn,
        KEEP_UNAVAILABLE_VIDEO to keepUnavailableVideo,
        PREVENT_MESSAGE_RECALL_2 to preventMessageRecall2,
        REPEAT_MESSAGE to repeatMessage,
        REPLY_BY_SWIPE to replyBySwipe,
        FOLLOW_SYSTEM_THEME to followSystemTheme,
        HIDE_AVATAR_RING to hideAvatarRing,
        HIDE_AVATAR_FOLLOW to hideAvatarFollow,
        SHOW_EXACT_COUNTS to showExactCounts,
        BLOCK_READ_RECEIPT to blockReadReceipt,
        BLOCK_TYPING_STATUS to blockTypingStatus,
        HIDE_PROFILE_VISITS to hideProfileVisits,
        CLEAN_SHARE_LINK to cleanShareLink,
        DOUBLE_TAP_CLEAN to doubleTapClean,
        DISABLE_DOUBLE_TAP_DIGG to disableDoubleTapDigg,
        HIDE_STATUS_BAR to hideStatusBar,
        HIDE_NAVIGATION_BAR to hideNavigationBar,
        CONFIRM_ACTIONS to confirmActions
    )

    /**
     * The key strings are the names under which values() stores each setting. If one is renamed,
     * an entry written under the old string is read as missing and falls back to its default.
     */
    companion object {
        const val OPACITY = "opacity-enabled"
        const val TOP_ALPHA = "opacity-top"
        const val BOTTOM_ALPHA = "opacity-bottom"
        const val RIGHT_ALPHA = "opacity-right"
        const val HIDE_TOP = "hide-top-enabled"
        const val HIDE_BOTTOM = "hide-bottom-enabled"
        const val TOP_ITEMS = "hidden-top-items"
        const val BOTTOM_ITEMS = "hidden-bottom-items"
        const val BLOCK_RESUME = "block-foreground-resume"
        const val LONG_VIDEO = "long-video-notice-enabled"
        const val LONG_VIDEO_MINUTES = "long-video-notice-minutes"
        const val PAUSE_COMPLETED = "pause-playback-completed"
        const val KEEP_DANMAKU_CLEAN = "clean-keep-danmaku"
        const val KEEP_DANMAKU_COMMENTS = "comments-keep-danmaku"
        const val PREVENT_MESSAGE_RECALL = "prevent-message-recall"
        const val KEEP_VIEW_ONCE = "keep-view-once-messages"
        const val MESSAGE_SEND_TIME = "message-send-time"
        const val KEEP_FEED_ON_RETURN = "keep-feed-on-return"
        const val KEEP_UNAVAILABLE_VIDEO = "keep-unavailable-video"
        const val PREVENT_MESSAGE_RECALL_2 = "prevent-message-recall-2"
        const val REPEAT_MESSAGE = "repeat-message"
        const val REPLY_BY_SWIPE = "reply-by-swipe"
        const val FOLLOW_SYSTEM_THEME = "follow-system-theme"
        const val HIDE_AVATAR_RING = "hide-avatar-ring"
        const val HIDE_AVATAR_FOLLOW = "hide-avatar-follow"
        const val SHOW_EXACT_COUNTS = "show-exact-counts"
        const val BLOCK_READ_RECEIPT = "block-read-receipt"
        const val BLOCK_TYPING_STATUS = "block-typing-status"
        const val HIDE_PROFILE_VISITS = "hide-profile-visits"
        const val CLEAN_SHARE_LINK = "clean-share-link"
        const val DOUBLE_TAP_CLEAN = "double-tap-clean"
        const val DISABLE_DOUBLE_TAP_DIGG = "disable-double-tap-digg"
        const val HIDE_STATUS_BAR = "hide-status-bar"
        const val HIDE_NAVIGATION_BAR = "hide-navigation-bar"
        const val CONFIRM_ACTIONS = "confirm-actions"

        // Keys read as Booleans. DOUBLE_TAP_CLEAN, DISABLE_DOUBLE_TAP_DIGG and CONFIRM_ACTIONS are
        // in this set, but fromValues() reads them with tapFlag, so a missing entry gives true
        // rather than false.
        val FLAGS = setOf(
            OPACITY, HIDE_TOP, HIDE_BOTTOM, BLOCK_RESUME, LONG_VIDEO, PAUSE_COMPLETED,
            KEEP_DANMAKU_CLEAN, KEEP_DANMAKU_COMMENTS, PREVENT_MESSAGE_RECALL, KEEP_VIEW_ONCE,
            MESSAGE_SEND_TIME, KEEP_FEED_ON_RETURN, KEEP_UNAVAILABLE_VIDEO, PREVENT_MESSAGE_RECALL_2,
            REPEAT_MESSAGE, REPLY_BY_SWIPE, FOLLOW_SYSTEM_THEME, HIDE_AVATAR_RING, HIDE_AVATAR_FOLLOW,
            SHOW_EXACT_COUNTS, BLOCK_READ_RECEIPT, BLOCK_TYPING_STATUS, HIDE_PROFILE_VISITS,
            CLEAN_SHARE_LINK, DOUBLE_TAP_CLEAN, DISABLE_DOUBLE_TAP_DIGG,
            HIDE_STATUS_BAR, HIDE_NAVIGATION_BAR, CONFIRM_ACTIONS
        )

        // Keys read as bounded Ints by number(): 1..100 for the three opacities and 1..600 for
        // LONG_VIDEO_MINUTES.
        val NUMBERS = setOf(TOP_ALPHA, BOTTOM_ALPHA, RIGHT_ALPHA, LONG_VIDEO_MINUTES)
        val SETS = setOf(TOP_ITEMS, BOTTOM_ITEMS)
        // The union of the three groups is every key that values() writes, 29 flags plus 4 numbers
        // plus 2 sets. fromValues() reads only these keys, so any other entries in the input are
        // ignored.
        val KEYS = FLAGS + NUMBERS + SETS

        // Reads each field through the reader that matches its type and stops at the first invalid
        // entry with IllegalArgumentException. The hidden-item sets are checked against the menu
        // id sets passed in. For example, an empty map yields FeatureOptions(), and a map with
        // only TOP_ALPHA to 150 throws.
        fun fromValues(values: Map<String, *>): FeatureOptions = FeatureOptions(
            opacityEnabled = values.flag(OPACITY),
            opacityTop = values.number(TOP_ALPHA),
            opacityBottom = values.number(BOTTOM_ALPHA),
            opacityRight = values.number(RIGHT_ALPHA),
            hideTop = values.flag(HIDE_TOP),
            hideBottom = values.flag(HIDE_BOTTOM),
            hiddenTop = values.items(TOP_ITEMS, MenuRules.TOP_IDS),
            hiddenBottom = values.items(BOTTOM_ITEMS, MenuRules.BOTTOM_IDS),
            blockResume = values.flag(BLOCK_RESUME),
            longVideoEnabled = values.flag(LONG_VIDEO),
            longVideoMinutes = values.number(LONG_VIDEO_MINUTES),
            pauseCompleted = values.flag(PAUSE_COMPLETED),
            keepDanmakuInClean = values.flag(KEEP_DANMAKU_CLEAN),
            keepDanmakuInComments = values.flag(KEEP_DANMAKU_COMMENTS),
            preventMessageRecall = values.flag(PREVENT_MESSAGE_RECALL),
            keepViewOnceMessages = values.flag(KEEP_VIEW_ONCE),
            showMessageSendTime = values.flag(MESSAGE_SEND_TIME),
            keepFeedOnReturn = values.flag(KEEP_FEED_ON_RETURN),
            keepUnavailableVideo = values.flag(KEEP_UNAVAILABLE_VIDEO),
            preventMessageRecall2 = values.flag(PREVENT_MESSAGE_RECALL_2),
            repeatMessage = values.flag(REPEAT_MESSAGE),
            replyBySwipe = values.flag(REPLY_BY_SWIPE),
            followSystemTheme = values.flag(FOLLOW_SYSTEM_THEME),
            hideAvatarRing = values.flag(HIDE_AVATAR_RING),
            hideAvatarFollow = values.flag(HIDE_AVATAR_FOLLOW),
            showExactCounts = values.flag(SHOW_EXACT_COUNTS),
            blockReadReceipt = values.flag(BLOCK_READ_RECEIPT),
            blockTypingStatus = values.flag(BLOCK_TYPING_STATUS),
            hideProfileVisits = values.flag(HIDE_PROFILE_VISITS),
            cleanShareLink = values.flag(CLEAN_SHARE_LINK),
            doubleTapClean = values.tapFlag(DOUBLE_TAP_CLEAN),
            disableDoubleTapDigg = values.tapFlag(DISABLE_DOUBLE_TAP_DIGG),
            hideStatusBar = values.flag(HIDE_STATUS_BAR),
            hideNavigationBar = values.flag(HIDE_NAVIGATION_BAR),
            confirmActions = values.tapFlag(CONFIRM_ACTIONS)
        )

        // A missing key counts as false. A key that is present but holds null or a non-Boolean
        // throws instead of falling back to a default.
        private fun Map<String, *>.flag(key: String): Boolean {
            val value = if (containsKey(key)) get(key) else false
            return value as? Boolean ?: throw IllegalArgumentException("Invalid flag $key")
        }

        // The range and default are chosen from the key alone. For LONG_VIDEO_MINUTES they are
        // 1..600 with default 10, and for every other key 1..100 with default 100, which matches
        // the constructor defaults.
        private fun Map<String, *>.number(key: String): Int {
            val min = 1
            val max = if (key == LONG_VIDEO_MINUTES) 600 else 100
            val default = if (key == LONG_VIDEO_MINUTES) 10 else 100
            val value = if (containsKey(key)) get(key) else default
            // The cast needs a boxed Int, so a Long 10L or a Double fails just like an
            // out-of-range value. For example, 0 throws, 600 passes only for LONG_VIDEO_MINUTES,
            // and 101 throws for an opacity key.
            return (value as? Int)?.takeIf { it in min..max }
                ?: throw IllegalArgumentException("Invalid number $key")
        }

        /** Like [flag], but a missing key defaults to enabled. */
        private fun Map<String, *>.tapFlag(key: String): Boolean {
            // The true default here matches the constructor defaults of the three fields read this
            // way.
            val value = if (containsKey(key)) get(key) else true
            return value as? Boolean ?: throw IllegalArgumentException("Invalid flag $key")
        }

        // A missing key gives an empty set. A present value must be a Set, so a List with the same
        // ids is rejected.
        private fun Map<String, *>.items(key: String, allowed: Set<String>): Set<String> {
            val value = if (containsKey(key)) get(key) else emptySet<String>()
            val items = value as? Set<*> ?: throw IllegalArgumentException("Invalid items $key")
            // The whole set is rejected if any element is not a String or is not in allowed. For
            // example, setOf("x", 3) throws even if "x" is allowed, and no filtering is done.
            if (items.any { it !is String || it !in allowed }) {
                throw IllegalArgumentException("Invalid items $key")
            }
            // After the check above every element is an allowed String, so this only narrows the
            // type to Set<String> and drops nothing.
            return items.filterIsInstance<String>().toSet()
        }
    }
}
