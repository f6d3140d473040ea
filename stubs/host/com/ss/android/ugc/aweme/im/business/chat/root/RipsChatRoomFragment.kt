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
import androidx.recyclerview.widget.RecyclerView
import com.ss.android.ugc.aweme.im.widget.CustomRecyclerView
import io.github.jalvator.dtc.R

class RipsChatRoomFragment : Fragment() {
    fun getSessionInfo(): SessionInfo? = arguments?.getString(CONVERSATION)?.let(::SessionInfo)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(CustomRecyclerView(context).apply { adapter = Rows() }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(EditText(context).apply { id = R.id.msg_et })
        }
    }

    /** The conversation's messages, one text row each. */
    private class Rows : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = ROWS

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = "message $position"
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
