package io.github.jalvator.dtc

/**
 * Ordered sections for the settings screen. Each pair holds a section title string resource and
 * that section's entries, and both sections and entries keep this list order.
 */
internal object FeatureCatalog {
    /**
     * Nothing here checks that keys are unique, so a repeated key gives two separate entries. The
     * Int in each pair is a string resource id used as the title, not a count or an index.
     */
    val SECTIONS: List<Pair<Int, List<FeatureEntry>>> = listOf(
        R.string.feature_section_video to listOf(
            FeatureEntry("keep-feed-on-return", R.string.feature_keep_feed_on_return, R.string.feature_keep_feed_on_return_description),
            FeatureEntry("keep-unavailable-video", R.string.feature_keep_unavailable, R.string.feature_keep_unavailable_description),
        ),
        R.string.feature_playback_behavior to listOf(
            FeatureEntry("clean-keep-danmaku", R.string.feature_keep_danmaku_clean, R.string.feature_keep_danmaku_clean_description),
            FeatureEntry("comments-keep-danmaku", R.string.feature_keep_danmaku_comments, R.string.feature_keep_danmaku_comments_description),
            FeatureEntry("pause-playback-completed", R.string.feature_pause_completed, R.string.feature_pause_completed_description),
            FeatureEntry("block-foreground-resume", R.string.feature_block_resume, R.string.feature_block_resume_description),
        ),
        R.string.feature_tap_behavior to listOf(
            FeatureEntry("double-tap-clean", R.string.feature_double_tap_clean, R.string.feature_double_tap_clean_description),
            FeatureEntry("disable-double-tap-digg", R.string.feature_disable_double_tap_digg, R.string.feature_disable_double_tap_digg_description),
            FeatureEntry("confirm-actions", R.string.feature_confirm_actions, R.string.feature_confirm_actions_description),
            FeatureEntry("hide-status-bar", R.string.feature_hide_status_bar, R.string.feature_hide_status_bar_description),
            FeatureEntry("hide-navigation-bar", R.string.feature_hide_navigation_bar, R.string.feature_hide_navigation_bar_description),
        ),
        R.string.feature_section_chat to listOf(
            FeatureEntry("prevent-message-recall", R.string.feature_prevent_recall, R.string.feature_prevent_recall_description),
            FeatureEntry("prevent-message-recall-2", R.string.feature_prevent_recall_2, R.string.feature_prevent_recall_2_description),
            FeatureEntry("keep-view-once-messages", R.string.feature_keep_view_once, R.string.feature_keep_view_once_description),
            FeatureEntry("message-send-time", R.string.feature_message_time, R.string.feature_message_time_description),
            FeatureEntry("repeat-message", R.string.feature_repeat_message, R.string.feature_repeat_message_description),
            FeatureEntry("reply-by-swipe", R.string.feature_reply_by_swipe, R.string.feature_reply_by_swipe_description),
        ),
        R.string.feature_privacy_section to listOf(
            FeatureEntry("block-read-receipt", R.string.feature_block_read_receipt, R.string.feature_block_read_receipt_description),
            FeatureEntry("block-typing-status", R.string.feature_block_typing_status, R.string.feature_block_typing_status_description),
            FeatureEntry("hide-profile-visits", R.string.feature_hide_profile_visits, R.string.feature_hide_profile_visits_description),
            FeatureEntry("clean-share-link", R.string.feature_clean_share_link, R.string.feature_clean_share_link_description),
        ),
        R.string.feature_avatar_section to listOf(
            FeatureEntry("hide-avatar-ring", R.string.feature_hide_avatar_ring, R.string.feature_hide_avatar_ring_description),
            FeatureEntry("hide-avatar-follow", R.string.feature_hide_avatar_follow, R.string.feature_hide_avatar_follow_description),
            FeatureEntry("show-exact-counts", R.string.feature_show_exact_counts, R.string.feature_show_exact_counts_description),
        ),
        R.string.feature_system_theme to listOf(
            FeatureEntry("follow-system-theme", R.string.feature_follow_system_theme, R.string.feature_follow_system_theme_description),
        ),
    )
}
