// Stand-in for the host main page's bottom tab bar: its tabs, the tab on show and the page each tab shows.
package com.ss.android.ugc.aweme.homepage.tab.ui.bottom

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.ss.android.ugc.aweme.ability.EzHomePage
import com.ss.android.ugc.aweme.im.sdk.module.session.rips.MessagesFragment3

class MainBottomTabContainer(private val activity: FragmentActivity) : LinearLayout(activity), EzHomePage.BottomTabAbility {
    private var current = HOME

    init {
        TABS.forEach { (name, label) -> addView(BottomTab(activity, name, label, ::select), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }

    override fun currentShowTab(): String = current

    /** Shows the tab's page over the feed: the message list for the notification tab, none for home. */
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

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EzHomePage.bottomTabAbility = this
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (EzHomePage.bottomTabAbility === this) EzHomePage.bottomTabAbility = null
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

        /** Adds the page container and the bar, on the home tab, to a main activity's content. */
        fun attach(activity: FragmentActivity): MainBottomTabContainer {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            content.addView(FrameLayout(activity).apply { id = PAGE })
            return MainBottomTabContainer(activity).also {
                content.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
                it.select(HOME)
            }
        }
    }
}
