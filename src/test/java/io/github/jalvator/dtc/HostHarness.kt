/*
 * Plays the Xposed framework for tests. It builds LoadPackageParam, calls
 * HookEntry.handleLoadPackage, runs Application.attach through XposedBridge.invokeHooked, and
 * drives activities with Robolectric. It also captures the module's log lines by wrapping
 * System.out. As a JUnit rule it resets before and after each test. reset() clears static state by
 * reflection: XposedBridge's HOOKS, HookEntry's CLAIM and the Settings field confirmed. It also
 * replaces the per-process dataDir. Calls go in the order settings, load, start. Both start and
 * reset join the dtc-install threads, so a background install never runs into the next step or the
 * next test.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import com.ss.android.ugc.aweme.app.HostApplication
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.jf.dexlib2.DexFileFactory
import org.jf.dexlib2.dexbacked.DexBackedDexFile
import org.jf.dexlib2.immutable.ImmutableDexFile
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the module in the host stand-in (stubs/host), playing the Xposed framework's part. In a
 * @RunWith(RobolectricTestRunner::class) class with @Config(shadows = [ShadowHostInstrumentation::class]):
 *   @get:Rule val host = HostHarness()        // per test: no hooks, HookEntry unclaimed, no cached settings,
 *                                             // a fresh dataDir; captures the log lines
 *   host.settings(FeatureOptions.HIDE_STATUS_BAR to true)  // the real SettingsProvider serves exactly these,
 *                                             // the rest default; without a call the provider, declared in
 *                                             // the manifest, serves the defaults
 *   host.load()                               // HookEntry for the host's main process, then Application.attach
 *   host.load(host.param(processName = "..."))  // another package, process or APK (host.apkWithout("a.B"))
 *   val feed = host.start(MainActivity::class.java)  // create, start, resume through the hooks; waits for install
 *   host.launch(MainActivity::class.java, FeatureOptions.OPACITY to true)  // settings, load and start in one
 *   feed.pause(); feed.resume()               // the ActivityController's callbacks run through the hooks too
 *   host.idle(500)                            // runs the main looper 500 ms on
 *   host.logs; host.logged("DTC double tap")  // the module's log lines, "Xposed: " cut off
 *   host.reset()                              // a new host process within one test (prefs and host cache stay)
 */
class HostHarness : TestRule {
    /**
     * Synchronized because install threads may print log lines while the test thread reads them.
     */
    private val lines = Collections.synchronizedList(ArrayList<String>())
    /**
     * Copied under the list's own lock, so callers iterate a snapshot that cannot change
     * underneath them.
     */
    val logs: List<String> get() = synchronized(lines) { lines.toList() }
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned only by reset(). param() and apkWithout read it, so they work only after apply has
     * called reset().
     */
    lateinit var dataDir: String
        private set

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val out = System.out
            // Wraps the original stream with autoflush. Only println(String?) is intercepted:
            // lines starting with PREFIX are stored without it and still printed.
            System.setOut(object : PrintStream(out, true) {
                override fun println(x: String?) {
                    if (x != null && x.startsWith(PREFIX)) lines += x.removePrefix(PREFIX)
                    super.println(x)
                }
            })
            try {
                // Clears static state that earlier tests left in the same sandbox and gives this
                // test its own dataDir.
                reset()
                base.evaluate()
            } finally {
                // Runs before System.out is restored, so lines printed by install threads while
                // reset waits are still captured.
                reset()
                System.setOut(out)
            }
        }
    }

    /** Makes the module's SettingsProvider answer the host with these settings (keys of Settings / FeatureOptions), the rest default. */
    fun settings(vararg values: Pair<String, Any>) {
        // Registers the real provider under Settings.AUTHORITY, so the host's resolver calls reach
        // it.
        Robolectric.setupContentProvider(SettingsProvider::class.java, Settings.AUTHORITY)
        // The clear plus forgetSettings ensure that only the given values differ from the
        // defaults. A write that returns false fails the test through check.
        app.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        forgetSettings()
        values.forEach { (key, value) -> check(Settings.write(app, key, value)) { "setting $key not written" } }
    }

    /** The framework's description of a loaded package; by default the host's main process and host.apk. */
    fun param(packageName: String = HookEntry.HOST_PACKAGE, processName: String = packageName, apk: String = HOST_APK) =
        XC_LoadPackage.LoadPackageParam().also {
            it.packageName = packageName
            it.processName = processName
            it.classLoader = HostApplication::class.java.classLoader
            // The qualified this@HostHarness is needed because, inside apply, a bare dataDir would
            // name ApplicationInfo's own field.
            it.appInfo = ApplicationInfo().apply { sourceDir = apk; dataDir = this@HostHarness.dataDir }
        }

    /** HookEntry.handleLoadPackage, then the host's Application.attach through the hooks. */
    fun load(param: XC_LoadPackage.LoadPackageParam = param()): HostApplication {
        // A new HookEntry is created on every call; the static CLAIM, not the instance, decides
        // whether it installs again.
        HookEntry().handleLoadPackage(param)
        // attach runs through invokeHooked, so the module's hooks on Application.attach see the
        // Robolectric application's base context.
        return HostApplication().also { XposedBridge.invokeHooked(ATTACH, it, arrayOf(app.baseContext)) }
    }

    /** Creates, starts and resumes an activity through the hooks, then waits for the install. */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { waitInstall() }

    /**
     * Shortcut for settings, load and start; the order matters because load reads the settings the
     * provider serves.
     */
    fun <T : Activity> launch(type: Class<T>, vararg settings: Pair<String, Any>): ActivityController<T> {
        settings(*settings)
        load()
        return start(type)
    }

    /** Waits for the dtc-install thread, then runs what it posted to the main looper. */
    fun waitInstall() {
        // Joining first lets everything the install thread posted be on the looper before idle()
        // runs it.
        waitInstallThreads()
        idle()
    }

    /**
     * idleFor moves Robolectric's clock forward by ms and runs every task due by then. With 0 it
     * runs only what is due now.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Substring match, so a part of a line is enough, for example "DTC double tap".
     */
    fun logged(text: String) = logs.any { text in it }

    /** A copy of host.apk whose dex lacks these classes, so the scan finds none of their methods. */
    fun apkWithout(vararg classNames: String): String {
        // Turns names into dex type descriptors, for example "a.B" becomes "La/B;".
        val types = classNames.map { "L" + it.replace('.', '/') + ";" }.toSet()
        val dex = ZipFile(HOST_APK).use { zip -> zip.getInputStream(zip.getEntry("classes.dex")).readBytes() }
        // Rebuilds the dex keeping the original opcodes and every class whose descriptor is not in
        // the set.
        val kept = DexBackedDexFile(null, dex).let { ImmutableDexFile(it.opcodes, it.classes.filter { c -> c.type !in types }) }
        // Both files go into dataDir, so the next reset() deletes them. The APK built here holds
        // nothing but classes.dex.
        val dexFile = File(dataDir, "classes.dex")
        DexFileFactory.writeDexFile(dexFile.path, kept)
        val apk = File(dataDir, "host-without.apk")
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(dexFile.readBytes()) }
        return apk.path
    }

    /** Starts a new host process: waits for the install, then clears the hooks, HookEntry's claim and the settings cache. */
    fun reset() {
        // The wait comes first, so an install still running cannot register hooks after HOOKS has
        // been cleared.
        waitInstallThreads()
        (field(XposedBridge::class.java, "HOOKS") as MutableMap<*, *>).clear()
        (field(HookEntry::class.java, "CLAIM") as AtomicBoolean).set(false)
        forgetSettings()
        if (::dataDir.isInitialized) File(dataDir).deleteRecursively()
        // System.nanoTime gives each simulated process its own directory under target/host-data.
        dataDir = File(DATA_ROOT, "${System.nanoTime()}").apply { mkdirs() }.path
    }

    /**
     * Nulls the static confirmed field, so the next settings read in this JVM cannot reuse a
     * snapshot from before.
     */
    private fun forgetSettings() = Settings::class.java.getDeclaredField("confirmed").apply { isAccessible = true }.set(null, null)

    private fun waitInstallThreads() =
        Thread.getAllStackTraces().keys.filter { it.name == "dtc-install" }.forEach { it.join(30_000) }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }.get(null)

    companion object {
        const val PREFIX = "Xposed: "
        // Both paths resolve against the working directory in which the tests run.
        val HOST_APK: String = File("target/host.apk").absolutePath
        val DATA_ROOT = File("target/host-data").absoluteFile
        // The Method that load() passes to invokeHooked, so that hooks registered on it run.
        private val ATTACH = Application::class.java.getDeclaredMethod("attach", Context::class.java)
    }
}
