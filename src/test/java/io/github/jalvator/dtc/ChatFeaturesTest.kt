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

    /** Starts the host with these switches on, then opens a chat holding [message]. */
    private fun chat(vararg on: String, apk: String? = null): Pair<ChatRoomFragment, RecyclerView> {
        MessageSender.sent.clear()
        host.settings(*on.map { it to true }.toTypedArray())
        host.load(if (apk == null) host.param() else host.param(apk = apk))
        val feed = host.start(MainActivity::class.java)
        val fragment = ChatRoomFragment()
        fragment.adapter.messages += message
        return fragment to fragment.onCreateView(feed.get()).also(::layOut)
    }

    private fun layOut(list: View) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
    }

    private fun RecyclerView.row() = getChildAt(0) as ViewGroup

    private fun RecyclerView.text() = ((row().getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString()

    private fun swipe(list: RecyclerView, fromX: Float, toX: Float) {
        val y = list.row().y + list.row().height / 2f
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_UP to toX).forEach { (action, x) ->
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
    }

    private fun refresh(fragment: ChatRoomFragment, list: RecyclerView) {
        fragment.notifyDataSetChanged("test", false)
        layOut(list)
    }

    @Test
    fun repeatSendsOneCopyPerDebounce() {
        val (_, list) = chat(FeatureOptions.REPEAT_MESSAGE)
        val button = list.row().findViewWithTag<TextView>("dtc-repeat")
        assertEquals("+1", button.text.toString())
        button.performClick()
        button.performClick()
        val copy = MessageSender.sent.single()
        assertNotSame(message, copy)
        assertEquals(listOf("hello", "c1", 1, 7), listOf(copy.content, copy.conversationId, copy.conversationType, copy.msgType))
        assertTrue(host.logged("DTC chat repeat submitted"))
    }

    @Test
    fun leftSwipeStartsReply() {
        val (fragment, list) = chat(FeatureOptions.REPLY_BY_SWIPE)
        swipe(list, 900f, 850f)
        assertNull(fragment.replyingTo)
        swipe(list, 900f, 300f)
        assertSame(message, fragment.replyingTo)
    }

    @Test
    fun rowShowsSendTime() {
        val (_, list) = chat(FeatureOptions.MESSAGE_SEND_TIME)
        val label = list.row().findViewWithTag<TextView>("dtc-send-time")
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(message.createdAt)), label.text.toString())
        assertEquals(View.VISIBLE, label.visibility)
    }

    @Test
    fun viewOnceStaysReadableAndUnmarked() {
        message.ext["a:once_group_msg_can_show"] = "1"
        val (fragment, list) = chat(FeatureOptions.KEEP_VIEW_ONCE)
        ViewOnceReadMarker().markViewed(message)
        refresh(fragment, list)
        assertNull(message.ext["s:once_view_done"])
        assertEquals("hello", list.text())
        // Marked by the host anyway (an earlier session), the text is still the content.
        message.ext["s:once_view_done"] = "1"
        refresh(fragment, list)
        assertEquals("hello", list.text())
    }

    private fun recallKeeps(key: String) {
        val (fragment, list) = chat(key)
        MessageRecallHandler().onRecall(message)
        refresh(fragment, list)
        assertEquals(1, list.childCount)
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
        swipe(list, 900f, 100f)
        assertNull(fragment.replyingTo)
        ViewOnceReadMarker().markViewed(message)
        refresh(fragment, list)
        assertEquals(ViewOnceMessageText.VIEWED, list.text())
        MessageRecallHandler().onRecall(message)
        refresh(fragment, list)
        assertEquals(0, list.childCount)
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
