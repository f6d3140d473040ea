/*
 * Robolectric's native graphics mode makes the decor view really draw, and the fixed screen
 * qualifiers keep the image the same size on every run.
 */
package io.github.jalvator.dtc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The settings app's start: launches SettingsActivity and writes its first screen to target/.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class SettingsScreenshot {
    @Test
    fun firstScreen() {
        val view = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().window.decorView
        shadowOf(Looper.getMainLooper()).idle()
        // The bitmap takes the laid-out decor's size; with the window filling the 400x860dp screen
        // at xhdpi's density of 2, that is 800 by 1720 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/settings-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(file.length() > 0)
    }
}
