/*
 * Keeps the module's switch and feature settings in one preference file and moves them between
 * processes as Bundles. Inside the module, snapshot loads the stored values once and caches them,
 * and write commits one changed key with a revision one higher. pack and unpack convert a snapshot
 * to a Bundle and back, and unpack rejects any Bundle that lacks a requested key. Host runs in the
 * hooked process and takes a snapshot from a launch Bundle checked against the provider, from the
 * content provider itself, or from its own private preference copy. The hooks' getters then read
 * whichever snapshot the session last accepted.
 */
package io.github.jalvator.dtc

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import de.robv.android.xposed.XposedBridge

object Settings {
    const val EXTRA_SYNC_SETTINGS = "io.github.jalvator.dtc.extra.SYNC_SETTINGS"

    const val TOP = "top"
    const val BOTTOM = "bottom"
    const val OVERFLOW_X = "overflow-x"
    const val OVERFLOW_Y = "overflow-y"
    const val IMAGE_OVERFLOW_X = "image-overflow-x"
    const val AUTHORITY = "io.github.jalvator.dtc.settings"

    val URI: Uri
        get() = Uri.parse("content://$AUTHORITY")
    const val SNAPSHOT_METHOD = "snapshot-v3"
    const val STATUS_METHOD = "delivery-v1"
    const val HOST_PACKAGE = "com.ss.android.ugc.aweme"
    const val MODULE_PACKAGE = "io.github.jalvator.dtc"
    const val PREFS = "dtc"
    const val REVISION = "settings-revision"
    private const val HOST_CACHE = "dtc-host-hook-settings-v1"
    private const val HOST_CACHE_READY = "snapshot-ready"

    /**
     * unpack requires every key in this list alongside FeatureOptions.KEYS, and cacheInHost and
     * the Host logs iterate it.
     */
    val ALL = listOf(TOP, BOTTOM, OVERFLOW_X, OVERFLOW_Y, IMAGE_OVERFLOW_X)
    /**
     * Holds the snapshot known to match the committed preferences; snapshot fills it on first use,
     * and write replaces it only after a successful commit.
     */
    @Volatile private var confirmed: SettingsSnapshot? = null

    // Copy kept inside the host process, used when the settings provider cannot be reached.
    internal fun cacheInHost(context: Context, snapshot: SettingsSnapshot) {
        try {
            // clear() runs first so that keys missing from this snapshot do not survive from an
            // older one; commit is synchronous, and a false result is logged, not thrown.
            val committed = context.getSharedPreferences(HOST_CACHE, Context.MODE_PRIVATE).edit().clear().putLong(REVISION, snapshot.revision).also { edit ->
                ALL.forEach { edit.putBoolean(it, snapshot.value(it)) }
                snapshot.features.values().forEach { (key, value) -> edit.put(key, value) }
                // The ready flag goes into the same edit, and readHostCache ignores the file
                // unless the flag is set.
                edit.putBoolean(HOST_CACHE_READY, true)
            }.commit()
            if (!committed) XposedBridge.log("DTC host settings cache write failed")
        } catch (e: Exception) {
            XposedBridge.log("DTC host settings cache write failed: $e")
        }
    }

    /**
     * A missing flag or any exception from fromComplete yields null, so callers treat an invalid
     * copy the same as no copy.
     */
    internal fun readHostCache(context: Context): SettingsSnapshot? = try {
        context.getSharedPreferences(HOST_CACHE, Context.MODE_PRIVATE)
            .takeIf { it.getBoolean(HOST_CACHE_READY, false) }
            ?.let { SettingsSnapshot.fromComplete(it.all) }
    } catch (error: Exception) {
        XposedBridge.log("DTC host settings cache invalid: $error")
        null
    }

    @Synchronized internal fun snapshot(context: Context): SettingsSnapshot {
        // After the first load, later calls return the cached snapshot and do not read PREFS
        // again, so only changes made through write are seen.
        confirmed?.let { return it }
        return SettingsSnapshot.fromStored(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all).also { confirmed = it }
    }

    fun read(context: Context, key: String) = snapshot(context).value(key)

    @Synchronized internal fun write(context: Context, key: String, value: Any): Boolean {
        // Unknown keys throw IllegalArgumentException before anything is read or written.
        require(key in ALL || key in FeatureOptions.KEYS)
        val current = snapshot(context)
        // The revision is one higher than the current one: from revision 4, next carries 5.
        val next = SettingsSnapshot.fromStored(current.values() + (key to value) + (REVISION to current.revision + 1))
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val old = current.raw(key)
        // A repeated value returns true without bumping the revision, but only when the key is
        // actually stored; a value held only in the snapshot is still written.
        if (old == value && prefs.contains(key)) return true
        val hadOld = prefs.contains(key)
        return prefs.edit().putLong(REVISION, next.revision).apply { put(key, value) }
            .commit().also { if (!it) prefs.edit().putLong(REVISION, current.revision).apply { if (hadOld) put(key, old) else remove(key) }.commit() }
            .let {
                if (!it) false
                else {
                    confirmed = next
                    true
                }
            }
    }

    /**
     * Only Boolean, Int and string sets are handled here, and any other type throws through error;
     * REVISION goes through putLong directly.
     */
    private fun SharedPreferences.Editor.put(key: String, value: Any?) = when (value) {
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
        else -> error("Unsupported preference $key")
    }

    /**
     * The Long case carries REVISION, and sets become ArrayList<String>; a value of any other type
     * is not put into the Bundle.
     */
    internal fun pack(snapshot: SettingsSnapshot) = Bundle().apply {
        snapshot.values().forEach { (key, value) ->
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Set<*> -> putStringArrayList(key, ArrayList(value.filterIsInstance<String>()))
            }
        }
    }

    internal fun unpack(bundle: Bundle): SettingsSnapshot {
        val requested = ALL.toSet() + FeatureOptions.KEYS
        require(requested.all(bundle::containsKey)) { "Incomplete settings response" }
        val values = requested.associateWith { key ->
            val value = bundle.get(key)
            // Keys in FeatureOptions.SETS must arrive as lists holding only Strings and come back
            // as sets; other values pass through unchanged.
            if (key in FeatureOptions.SETS) (value as? ArrayList<*>)?.takeIf { list -> list.all { it is String } }?.toSet()
                ?: throw IllegalArgumentException("Invalid menu list")
            else value
        }
        return SettingsSnapshot.fromPayload(bundle.get(REVISION), values)
    }

    // Settings state held by the hooked host process.
    class Host {
        /**
         * state reads session.current on every access, so each getter sees the latest accepted
         * snapshot.
         */
        private val session = HostSettingsState()
        /**
         * prefetched limits initialize to one provider call unless finalAttempt is set, and
         * reportedFailure limits the failure message to one log line.
         */
        private var prefetched = false
        private var reportedFailure = false
        private val state get() = session.current

        internal fun syncFromModule(context: Context, snapshot: SettingsSnapshot): Boolean {
            // The host copy is written only when the session accepts the snapshot.
            val accepted = session.accept(snapshot)
            if (accepted) cacheInHost(context, snapshot)
            XposedBridge.log("DTC settings synchronized from module revision=${snapshot.revision} accepted=$accepted")
            return accepted
        }

        @Synchronized fun acceptIntentSnapshot(context: Context, bundle: Bundle): Boolean {
            try {
                val launch = unpack(bundle)
                val verified = context.contentResolver.call(URI, SNAPSHOT_METHOD, null, null)
                    ?.let { unpack(it) } ?: error("Settings provider returned no data")
                // The launch Bundle is used only when it equals a fresh provider snapshot; a
                // mismatch, a null reply or an unpack failure is caught below and returns false.
                require(launch == verified) { "Launch settings differ from module snapshot" }
                if (!session.replaceBeforeHooks(verified)) return false
                cacheInHost(context, verified)
                XposedBridge.log("DTC settings loaded source=verified-launch revision=${state.revision}")
                return true
            } catch (e: Exception) {
                XposedBridge.log("DTC settings launch snapshot rejected: $e")
            }
            return false
        }

        @Synchronized fun initialize(context: Context, finalAttempt: Boolean = false) {
            // A finished session ignores every call; after the first attempt, only a final attempt
            // retries.
            if (session.finished || (!finalAttempt && prefetched)) return
            prefetched = true
            try {
                context.contentResolver.call(URI, SNAPSHOT_METHOD, null, null)?.let { unpack(it) }
                    ?.also { session.accept(it); cacheInHost(context, it) }
                    ?: error("Settings provider returned no data")
                XposedBridge.log("DTC settings loaded source=provider revision=${state.revision} ${ALL.joinToString { "$it=${state.value(it)}" }} features=${state.features}")
            } catch (e: Exception) {
                // Any failure, including unpack's require, falls back to the host copy, which is
                // used only if the session accepts it.
                val cached = readHostCache(context)
                if (cached != null && session.accept(cached)) {
                    XposedBridge.log("DTC settings loaded source=host-cache revision=${state.revision} ${ALL.joinToString { "$it=${state.value(it)}" }} features=${state.features}")
                    return
                }
                if (!reportedFailure) {
                    reportedFailure = true
                    XposedBridge.log("DTC settings unavailable and no host cache; module switches disabled: $e")
                }
                // Only the final attempt marks the session unavailable; earlier failures leave it
                // open for a later call.
                if (finalAttempt) {
                    session.finishUnavailable()
                    XposedBridge.log("DTC settings disabled for this process; open module UI once or restore provider availability")
                }
            }
        }

        fun top() = state.top
        fun bottom() = state.bottom
        fun overflowX() = state.overflowX
        fun overflowY() = state.overflowY
        fun imageOverflowX() = state.imageOverflowX
        internal fun features() = state.features
        internal val features get() = state.features
        /**
         * True once the current state has a non-negative revision.
         */
        fun ready() = state.revision >= 0
    }
}
