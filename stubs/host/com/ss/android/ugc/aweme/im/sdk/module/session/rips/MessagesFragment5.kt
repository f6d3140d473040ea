// Stand-in for the host's second message page: a titled conversation list.
package com.ss.android.ugc.aweme.im.sdk.module.session.rips

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.robv.android.xposed.XposedBridge
import io.github.jalvator.dtc.R

class MessagesFragment5 : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { id = R.id.tv_title; text = "Conversations"; setTextColor(MessagesFragment3.TITLE) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!XposedBridge.enteringOriginal(ON_VIEW_CREATED)) {
            XposedBridge.invokeHooked(ON_VIEW_CREATED, this, arrayOf(view, savedInstanceState))
            return
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!XposedBridge.enteringOriginal(ON_HIDDEN_CHANGED)) {
            XposedBridge.invokeHooked(ON_HIDDEN_CHANGED, this, arrayOf(hidden))
            return
        }
        super.onHiddenChanged(hidden)
    }

    override fun onDestroyView() {
        if (!XposedBridge.enteringOriginal(ON_DESTROY_VIEW)) {
            XposedBridge.invokeHooked(ON_DESTROY_VIEW, this, arrayOf())
            return
        }
        super.onDestroyView()
    }

    private companion object {
        val ON_VIEW_CREATED = MessagesFragment5::class.java.getDeclaredMethod("onViewCreated", View::class.java, Bundle::class.java)
        val ON_HIDDEN_CHANGED = MessagesFragment5::class.java.getDeclaredMethod("onHiddenChanged", Boolean::class.javaPrimitiveType)
        val ON_DESTROY_VIEW = MessagesFragment5::class.java.getDeclaredMethod("onDestroyView")
    }
}
