/*
 * Lists the tab ids the host's top and bottom menus can hold, maps the two host builder methods to
 * those menus, and strips hidden tabs from a built tab list.
 */
package io.github.jalvator.dtc

object MenuRules {
    val BOTTOM_IDS: LinkedHashSet<String> = linkedSetOf(
        "homepage_home",
        "homepage_familiar",
        "homepage_publish",
        "homepage_notification",
        "homepage_profile",
        "homepage_lucky_bag",
        "homepage_ai_search",
        "homepage_duoshan_discovery",
        "homepage_mall",
        "homepage_theater",
        "homepage_follow",
        "homepage_nearby",
    )

    val TOP_IDS: LinkedHashSet<String> = linkedSetOf(
        "homepage_hot_container",
        "homepage_mediumvideo",
        "homepage_hangout",
        "homepage_tablive",
        "homepage_nearby",
        "homepage_follow",
        "homepage_mall",
        "homepage_groupon",
        "homepage_pad_hot",
        "homepage_learn",
        "homepage_pad_game",
        "homepage_pad_campaign",
        "homepage_pad_web",
        "homepage_xtab",
        "homepage_shopping_lite",
        "homepage_pad_cinema",
        "homepage_pad_kids_v2",
        "homepage_novel_lite",
        "homepage_multiple_content",
        "homepage_video_hotsoon",
        "homepage_playlet_stream",
    )

    /**
     * Only builders declared in these classes get a role; the same method name on any other owner
     * maps to null.
     */
    private val HOST_OWNERS = setOf("X.0ZSS", "X.0ZST")

    // Maps an obfuscated host builder method to the menu it builds.
    fun role(owner: String, method: String): MenuBuilderRole? = when {
        owner !in HOST_OWNERS -> null
        method == "LLJI" -> MenuBuilderRole.TOP
        method == "LJJJJ" -> MenuBuilderRole.BOTTOM
        else -> null
    }

    /**
     * Keeps the remaining tabs in their order. If every tab is hidden, the last tab is kept, so a
     * non-empty menu never ends up empty; an empty input stays empty.
     */
    fun filter(tabs: List<*>, hidden: Set<String>): ArrayList<Any?> {
        val filtered = tabs.filterNotTo(ArrayList()) { it in hidden }
        if (filtered.isEmpty() && tabs.isNotEmpty()) filtered.add(tabs.last())
        return filtered
    }
}
