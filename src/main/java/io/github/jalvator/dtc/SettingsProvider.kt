/*
 * Serves the module's settings to the host app across processes through ContentProvider.call, and
 * records which snapshot the host last received. call admits only callers under this app's own uid
 * or a uid whose packages include the host package. SNAPSHOT_METHOD returns the packed Settings
 * snapshot to either kind of caller. STATUS_METHOD is open only to the module itself and reports
 * the revision, time and pid of the last snapshot handed to the host. The cursor and write
 * operations all throw, so call is the only way in.
 */
package io.github.jalvator.dtc

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process

class SettingsProvider : ContentProvider() {
    /**
     * Last delivery to the host. A revision and pid of -1 and a time of 0 mean nothing has been
     * delivered since this provider instance started. These are written and read inside the
     * synchronized call, so a status read never sees a half-updated delivery.
     */
    @Volatile
    private var deliveredRevision = -1L

    @Volatile
    private var deliveredAt = 0L

    @Volatile
    private var deliveredPid = -1

    /**
     * No setup is done here. The context is read when call runs.
     */
    override fun onCreate(): Boolean = true

    @Synchronized
    override fun call(
        method: String,
        arg: String?,
        extras: Bundle?,
    ): Bundle {
        val ctx = requireNotNull(context)
        val self = Binder.getCallingUid() == Process.myUid()
        // A null package list for an unknown uid counts as not the host.
        val fromHost = ctx.packageManager.getPackagesForUid(Binder.getCallingUid())?.contains(Settings.HOST_PACKAGE) == true
        if (!self && !fromHost) {
            throw SecurityException("Configuration is not available to this caller")
        }
        return when (method) {
            Settings.STATUS_METHOD -> {
                // The host may fetch snapshots but not learn the delivery record.
                if (!self) {
                    throw SecurityException("Delivery status is private")
                }
                Bundle().apply {
                    putLong("revision", deliveredRevision)
                    putLong("time", deliveredAt)
                    putInt("pid", deliveredPid)
                }
            }
            Settings.SNAPSHOT_METHOD -> {
                val snapshot = Settings.snapshot(ctx)
                // Only host requests are recorded. The module reading its own snapshot leaves the
                // delivery status unchanged, even if the host shares its uid.
                if (fromHost && !self) {
                    deliveredRevision = snapshot.revision
                    deliveredAt = System.currentTimeMillis()
                    deliveredPid = Binder.getCallingPid()
                }
                Settings.pack(snapshot)
            }
            else -> throw IllegalArgumentException("Unknown configuration operation")
        }
    }

    private fun write(
        ctx: Context,
        extras: Bundle?,
    ): Bundle {
        val key = extras?.getString("key") ?: throw IllegalArgumentException("Missing setting key")
        val packed = extras.get("value") ?: throw IllegalArgumentException("Missing setting value")
        val value =
            when (packed) {
                is Boolean, is String, is Int -> packed
                is Set<*> -> packed.filterIsInstance<String>().toSet()
                else -> throw IllegalArgumentException("Unsupported setting value")
            }
        val written =
            try {
                Settings.write(ctx, key, value)
            } catch (e: IllegalArgumentException) {
                false
            }
        return Bundle().apply {
            putBoolean("written", written)
            putLong(Settings.REVISION, Settings.snapshot(ctx).revision)
        }
    }

    /**
     * No cursor access is offered. Readers must use call with SNAPSHOT_METHOD instead.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = throw UnsupportedOperationException("Use the snapshot method")

    override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.io.github.nuke.dtc.settings"

    override fun insert(
        uri: Uri,
        values: ContentValues?,
    ): Uri? = throw UnsupportedOperationException("Read only")

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("Read only")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("Read only")
}
