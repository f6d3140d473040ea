// Stand-in for the host's light IM text view: draws its text from a cached boring or static layout.
package com.ss.android.ugc.aweme.im.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.BoringLayout
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import de.robv.android.xposed.XposedBridge

class IMLightTextView(context: Context) : View(context) {
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 32f }
    @JvmField var mOriginText: CharSequence? = null
    @JvmField var mDesireWidth: Int = 0
    @JvmField var mPreComputedStaticLayout: StaticLayout? = null
    @JvmField var staticLayout: StaticLayout? = null
    @JvmField var boringLayout: BoringLayout? = null

    fun getTextPaint(): TextPaint = textPaint

    fun setTextColor(color: Int) {
        textPaint.color = color
        invalidate()
    }

    /** Sets the text, with a layout measured beforehand if there is one, and lays it out. */
    fun LIZJ(text: CharSequence, desireWidth: Int, precomputed: StaticLayout?) {
        mOriginText = text
        mDesireWidth = desireWidth
        mPreComputedStaticLayout = precomputed
        LIZIZ(desireWidth)
        requestLayout()
        invalidate()
    }

    /** Builds the layout for a width: the precomputed one, a boring one for a short line, else a static one. */
    fun LIZIZ(width: Int) {
        val text = mOriginText ?: ""
        val boring = BoringLayout.isBoring(text, textPaint)
        staticLayout = null
        boringLayout = null
        when {
            mPreComputedStaticLayout != null -> staticLayout = mPreComputedStaticLayout
            boring != null && boring.width <= width ->
                boringLayout = BoringLayout.make(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, boring, false)
            else -> staticLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width).build()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val layout: Layout? = boringLayout ?: staticLayout
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), layout?.height ?: 0)
    }

    override fun onDraw(canvas: Canvas) {
        if (!XposedBridge.enteringOriginal(ON_DRAW)) {
            XposedBridge.invokeHooked(ON_DRAW, this, arrayOf(canvas))
            return
        }
        (boringLayout ?: staticLayout)?.draw(canvas)
    }

    private companion object {
        val ON_DRAW = IMLightTextView::class.java.getDeclaredMethod("onDraw", Canvas::class.java)
    }
}
