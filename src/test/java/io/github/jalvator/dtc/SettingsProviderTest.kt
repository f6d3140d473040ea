/*
 * Robolectric tests of the settings provider, called through contentResolver.call on Settings.URI
 * by method name. Settings are forgotten before each test, and asCaller swaps the Binder calling
 * uid for one block. Snapshot reads answer both the module and a uid owning Settings.HOST_PACKAGE,
 * but only the host's read shows up in the status method, which only the module may call; other
 * uids and unknown methods are refused.
 */
package io.github.jalvator.dtc

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class SettingsProviderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The !! turns a null reply from the provider into a NullPointerException that fails the test.
     */
    private fun call(method: String) = context.contentResolver.call(Settings.URI, method, null, null)!!
    private fun asCaller(uid: Int, block: () -> Unit) {
        ShadowBinder.setCallingUid(uid)
        // The finally resets the uid even when an assertion in the block throws, so later calls
        // run as the test process again.
        try { block() } finally { ShadowBinder.reset() }
    }

    @Before
    fun forget() = forgetSettings()

    @Test
    fun snapshotAnswersTheFullSnapshotAndDeliveryOnlyToTheModule() {
        Settings.write(context, FeatureOptions.TOP_ITEMS, setOf("homepage_mall"))
        assertEquals(Settings.snapshot(context), Settings.unpack(call(Settings.SNAPSHOT_METHOD)))
        // The module's own reads are not deliveries.
        assertEquals(Triple(-1L, 0L, -1), call(Settings.STATUS_METHOD).run { Triple(getLong("revision"), getLong("time"), getInt("pid")) })

        shadowOf(context.packageManager).setPackagesForUid(10_123, Settings.HOST_PACKAGE)
        asCaller(10_123) {
            assertEquals(1L, Settings.unpack(call(Settings.SNAPSHOT_METHOD)).revision)
            assertThrows(SecurityException::class.java) { call(Settings.STATUS_METHOD) }
        }
        assertEquals(1L, call(Settings.STATUS_METHOD).getLong("revision"))
    }

    @Test
    fun otherCallersAndMethodsAreRefused() {
        asCaller(10_200) {
            assertThrows(SecurityException::class.java) { call(Settings.SNAPSHOT_METHOD) }
            assertThrows(SecurityException::class.java) { call(Settings.STATUS_METHOD) }
        }
        assertThrows(IllegalArgumentException::class.java) { call("write") }
    }
}
