// Stand-in for the host's home page abilities: the bottom tab ability of the main page on show.
package com.ss.android.ugc.aweme.ability

object EzHomePage {
    @JvmStatic
    var bottomTabAbility: BottomTabAbility? = null
}
