package io.github.jalvator.dtc

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.im.core.client.MessageSender
import com.bytedance.im.core.model.Message
import com.bytedance.im.core.model.MessageRecallHandler
import com.ss.android.ugc.aweme.im.business.chat.ChatRoomFragment
import com.ss.android.ugc.aweme.im.business.chat.viewonce.ViewOnceMessageText
import com.ss.android.ugc.aweme.im.business.chat.viewonce.ViewOnceReadMarker
import com.ss.android.ugc.aweme.main.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostInstrumentation::class])
class ChatFeaturesTest {
    @get:Rule val host = HostHarness()

    private val message = Message().apply {
        uuid = "m1"; content = "hello"; conversationId = "c1"; conversationType = 1; msgType = 7
        createdAt = 1_700_000_000_000L
    }
    private val second = Message().apply {
        uuid = "m2"; content = "see you"; conversationId = "c1"; conversationType = 1; msgType = 7
        createdAt = 1_700_000_600_000L
    }

    /** Starts the host with these switches on, then opens a chat holding [message] and [second], laid out on screen. */
    private fun chat(vararg on: String, apk: String? = null): Pair<ChatRoomFragment, RecyclerView> {
        MessageSender.sent.clear()
        host.settings(*on.map { it to true }.toTypedArray())
        host.load(if (apk == null) host.param() else host.param(apk = apk))
        val feed = host.start(MainActivity::class.java)
        val fragment = ChatRoomFragment()
        fragment.adapter.messages += listOf(message, second)
        val list = fragment.onCreateView(feed.get())
        feed.get().addContentView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        host.idle(100)
        return fragment to list
    }

    private fun RecyclerView.row(index: Int = 0) = getChildAt(index) as ViewGroup

    private fun RecyclerView.text() = ((row().getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString()

    /** A swipe over a row, from and to these shares of the list's width. */
    private fun swipe(list: RecyclerView, row: Int, from: Float, to: Float) {
        val y = list.row(row).y + list.row(row).height / 2f
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_UP to to).forEach { (action, share) ->
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, share * list.width, y, 0))
        }
    }

    private fun refresh(fragment: ChatRoomFragment) {
        fragment.notifyDataSetChanged("test", false)
        host.idle(100)
    }

    @Test
    fun repeatSendsOneCopyPerDebounce() {
        val (_, list) = chat(FeatureOptions.REPEAT_MESSAGE)
        val button = list.row(1).findViewWithTag<TextView>("dtc-repeat")
        assertEquals("+1", button.text.toString())
        button.performClick()
        button.performClick()
        val copy = MessageSender.sent.single()
        assertNotSame(second, copy)
        assertEquals(listOf("see you", "c1", 1, 7), listOf(copy.content, copy.conversationId, copy.conversationType, copy.msgType))
        assertTrue(host.logged("DTC chat repeat submitted"))
    }

    @Test
    fun leftSwipeStartsReply() {
        val (fragment, list) = chat(FeatureOptions.REPLY_BY_SWIPE)
        swipe(list, 1, 0.9f, 0.85f)
        swipe(list, 1, 0.3f, 0.9f)
        assertNull(fragment.replyingTo)
        swipe(list, 1, 0.9f, 0.3f)
        assertSame(second, fragment.replyingTo)
    }

    @Test
    fun rowShowsSendTime() {
        val (_, list) = chat(FeatureOptions.MESSAGE_SEND_TIME)
        listOf(message, second).forEachIndexed { row, sent ->
            val label = list.row(row).findViewWithTag<TextView>("dtc-send-time")
            assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(sent.createdAt)), label.text.toString())
            assertEquals(View.VISIBLE, label.visibility)
        }
    }

    @Test
    fun viewOnceStaysReadableAndUnmarked() {
        message.ext["a:once_group_msg_can_show"] = "1"
        val (fragment, list) = chat(FeatureOptions.KEEP_VIEW_ONCE)
        ViewOnceReadMarker().markViewed(message)
        refresh(fragment)
        assertNull(message.ext["s:once_view_done"])
        assertEquals("hello", list.text())
        // Marked by the host anyway (an earlier session), the text is still the content.
        message.ext["s:once_view_done"] = "1"
        refresh(fragment)
        assertEquals("hello", list.text())
    }

    private fun recallKeeps(key: String) {
        val (fragment, list) = chat(key)
        MessageRecallHandler().onRecall(message)
        refresh(fragment)
        assertEquals(2, list.childCount)
    }

    @Test
    fun recalledMessageStays() = recallKeeps(FeatureOptions.PREVENT_MESSAGE_RECALL)

    @Test
    fun recalledMessageStaysBySecondMethod() = recallKeeps(FeatureOptions.PREVENT_MESSAGE_RECALL_2)

    @Test
    fun switchesOffLeaveTheHostAsItIs() {
        message.ext["a:once_group_msg_can_show"] = "1"
        val (fragment, list) = chat()
        assertNull(list.row().findViewWithTag("dtc-repeat"))
        assertNull(list.row().findViewWithTag("dtc-send-time"))
        swipe(list, 0, 0.9f, 0.1f)
        assertNull(fragment.replyingTo)
        ViewOnceReadMarker().markViewed(message)
        refresh(fragment)
        assertEquals(ViewOnceMessageText.VIEWED, list.text())
        MessageRecallHandler().onRecall(message)
        refresh(fragment)
        assertEquals(1, list.childCount)
    }

    @Test
    fun missingViewOnceTextSkipsOnlyThatPart() {
        val apk = host.apkWithout(ViewOnceMessageText::class.java.name)
        chat(FeatureOptions.KEEP_VIEW_ONCE, apk = apk)
        assertTrue(host.logged("DTC chat view-once text unavailable"))
        ViewOnceReadMarker().markViewed(message)
        assertNull(message.ext["s:once_view_done"])
    }
}
