/*
 * Samples the device's night-mode state on a background thread and hands each reading to `sample`
 * on the main handler. Configuration-change broadcasts, changes to the `ui_night_mode` secure
 * setting and a 1.5 s polling tick all lead into `request`. `request` uses `SystemThemeWatchState`
 * to allow one read in flight at a time and to drop readings that straddle a pause. `install`
 * registers the two listeners, `resume` starts sampling and `pause` stops the polling tick.
 * Failures reach `failure` with a stage label; failures on the worker thread are first posted back
 * to the main handler.
 */
package io.github.jalvator.dtc

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.provider.Settings
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class SystemThemeServiceWatch(
    private val context: Context,
    private val main: Handler,
    private val sample: (SystemThemeServiceSample?) -> Unit,
    private val failure: (String, Exception) -> Unit
) {
    private val state = SystemThemeWatchState()
    /**
     * One daemon worker thread runs every `readSystem` call in order, so `resolved` and `server`
     * are only touched from that thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "dtc-theme-system").apply { isDaemon = true }
    }
    /**
     * Reposted after each finished read while active; `request` removes any pending copy before
     * starting a read.
     */
    private val tick = Runnable { request() }
    /**
     * Set before the reflective lookup, so the lookup is tried only once; if it fails, `server`
     * stays null and every later server mode reads as null.
     */
    private var resolved = false
    private var server: SystemThemeServiceConfiguration? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            request()
        }
    }

    /**
     * Built with `main`, so `onChange` runs on the main handler like the other entry points.
     */
    private val observer = object : ContentObserver(main) {
        override fun onChange(selfChange: Boolean) {
            request()
        }
    }

    /**
     * Each registration is tried on its own, so a failure in the first does not skip the second.
     */
    fun install() {
        try {
            val filter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later take the flag overload, which keeps the receiver unexported;
                // older levels use the two-argument form.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(receiver, filter)
            }
        } catch (error: Exception) {
            failure("system broadcast", error)
        }
        try {
            // Passing false for descendants means only this exact setting URI triggers the
            // observer.
            context.contentResolver.registerContentObserver(
                Settings.Secure.getUriFor("ui_night_mode"),
                false,
                observer
            )
        } catch (error: Exception) {
            failure("system setting observer", error)
        }
    }

    /**
     * Only the switch from inactive to active starts a read, so calling `resume` again while
     * active does nothing.
     */
    fun resume() {
        if (state.resume()) {
            request()
        }
    }

    /**
     * Pausing bumps the generation, so a read already running still finishes but its reading is
     * not delivered and nothing is rescheduled.
     */
    fun pause() {
        state.pause()
        main.removeCallbacks(tick)
    }

    fun request() {
        // Null while paused or while a read is in flight; triggers arriving then are dropped, and
        // the next tick picks up any change.
        val token = state.begin() ?: return
        main.removeCallbacks(tick)
        executor.execute {
            val reading = readSystem()
            main.post {
                // Example: the token is 3 and a pause plus resume moved the generation to 5, so
                // deliver is false and resample is true, and a fresh read starts at once.
                val result = state.finish(token)
                if (result.deliver) {
                    sample(reading)
                }
                // After a pause, active is false, so no tick is posted and the loop stops until
                // `resume`.
                if (state.active) {
                    if (result.resample) {
                        request()
                    } else {
                        main.postDelayed(tick, INTERVAL_MS)
                    }
                }
            }
        }
    }

    private fun readSystem(): SystemThemeServiceSample? {
        if (!resolved) {
            resolved = true
            try {
                // Loads the interface through the boot class loader without initializing it.
                val contract = Class.forName("android.app.IActivityManager", false, null)
                this.server = SystemThemeServiceConfiguration(
                    ActivityManager::class.java,
                    contract,
                    Configuration::class.java
                )
            } catch (error: Exception) {
                reportFromWorker("server configuration contract", error)
            }
        }
        val serverMode = try {
            (server?.configuration() as? Configuration)?.uiMode
        } catch (error: Exception) {
            reportFromWorker("server configuration read", error)
            null
        }
        val publicMode = try {
            context.getSystemService(UiModeManager::class.java)?.nightMode
        } catch (error: Exception) {
            reportFromWorker("public ui mode read", error)
            null
        }
        val powerSave = try {
            context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        } catch (error: Exception) {
            // Power-save read failures fall back to false and are not reported.
            false
        }
        // The three readings are combined into a sample, which may be null.
        return SystemThemeServiceModes.select(serverMode, publicMode, powerSave)
    }

    private fun reportFromWorker(stage: String, error: Exception) {
        // Posting keeps `failure` calls on the main handler even when the error happened on the
        // worker thread.
        main.post { failure(stage, error) }
    }

    private companion object {
        /**
         * Milliseconds between the end of one read and the next polling tick.
         */
        const val INTERVAL_MS = 1_500L
    }
}
