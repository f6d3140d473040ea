// Stand-in for the host main page's bottom tabs: the tab on show and the page each tab shows over the feed.
package com.ss.android.ugc.aweme.ability

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ss.android.ugc.aweme.homepage.tab.ui.bottom.BottomTab
import com.ss.android.ugc.aweme.im.sdk.module.session.rips.MessagesFragment3

class BottomTabAbility private constructor(private val activity: FragmentActivity) {
    private var current = HOME

    fun currentShowTab(): String = current

    /** Shows the tab's page: the message list for the notification tab, nothing over the feed otherwise. */
    fun select(name: String) {
        current = name
        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()
        manager.findFragmentById(PAGE)?.takeIf { it.tag != name }?.let(transaction::remove)
        if (name == NOTIFICATION && manager.findFragmentByTag(name) == null) {
            transaction.add(PAGE, MessagesFragment3(), name)
        }
        transaction.commitNow()
    }

    companion object {
        const val HOME = "homepage_home"
        const val NOTIFICATION = "homepage_notification"
        /** The container of the tab pages, the same in every main activity. */
        val PAGE = View.generateViewId()
        private val TABS = listOf(
            HOME to "首页",
            "homepage_familiar" to "朋友",
            "homepage_mall" to "商城",
            NOTIFICATION to "消息",
            "homepage_profile" to "我",
        )

        /**
         * Puts the tabs in the main page's bottom bar and the page container above the feed, shows
         * the home tab, and is the page's ability until the activity is destroyed.
         */
        fun attach(activity: FragmentActivity, bar: ViewGroup): BottomTabAbility {
            val ability = BottomTabAbility(activity)
            val root = bar.parent as ViewGroup
            root.addView(FrameLayout(activity).apply { id = PAGE }, root.indexOfChild(bar))
            bar.addView(LinearLayout(activity).apply {
                TABS.forEach { (name, label) ->
                    addView(BottomTab(activity, name, label, ability::select), LinearLayout.LayoutParams(0, -1, 1f))
                }
            })
            ability.select(HOME)
            EzHomePage.bottomTabAbility = ability
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY && EzHomePage.bottomTabAbility === ability) {
                    EzHomePage.bottomTabAbility = null
                }
            })
            return ability
        }
    }
}
