// Stand-in for the host's embedded chat page: one conversation's message list and its input box.
package com.ss.android.ugc.aweme.im.business.chat.root

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ss.android.ugc.aweme.im.widget.CustomRecyclerView
import io.github.jalvator.dtc.R

class RipsChatRoomFragment : Fragment() {
    fun getSessionInfo(): SessionInfo? = arguments?.getString(CONVERSATION)?.let(::SessionInfo)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(CustomRecyclerView(context).apply {
                repeat(ROWS) { index -> addView(TextView(context).apply { text = "message $index" }) }
            })
            addView(EditText(context).apply { id = R.id.msg_et })
        }
    }

    class SessionInfo(private val conversationId: String) {
        fun getConversationId(): String = conversationId
    }

    companion object {
        const val CONVERSATION = "conversation_id"
        private const val ROWS = 40

        fun newInstance(conversationId: String) = RipsChatRoomFragment().apply {
            arguments = Bundle().apply { putString(CONVERSATION, conversationId) }
        }
    }
}
