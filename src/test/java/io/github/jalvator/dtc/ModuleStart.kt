/*
 * Walks through the module's start one step at a time, the same steps HostHarness.load and start
 * perform, so its printed log shows them in order. It serves default settings, runs
 * handleLoadPackage for the host's main process and Application.attach through the hooks. Then it
 * creates, starts and resumes the feed, waits for the install and pauses. It asserts nothing. The
 * rule still resets around it and captures the lines.
 */
package io.github.jalvator.dtc

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import com.ss.android.ugc.aweme.app.HostApplication
import com.ss.android.ugc.aweme.main.MainActivity
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The module's start in the host stand-in: the Xposed framework's part and no more. The module's log
 * lines ("Xposed: DTC ...") are printed as they come. Run: mvn -B -q test -Dtest=ModuleStart
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostInstrumentation::class])
class ModuleStart {
    @get:Rule val host = HostHarness()

    @Test
    fun start() {
        // Without values, the provider is registered and serves only the defaults.
        host.settings()
        val param = XC_LoadPackage.LoadPackageParam().apply {
            packageName = HookEntry.HOST_PACKAGE
            processName = HookEntry.HOST_PACKAGE
            classLoader = MainActivity::class.java.classLoader
            appInfo = ApplicationInfo().apply {
                sourceDir = HostHarness.HOST_APK
                dataDir = host.dataDir
            }
        }
        HookEntry().handleLoadPackage(param)
        val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
        XposedBridge.invokeHooked(attach, HostApplication(), arrayOf(RuntimeEnvironment.getApplication().baseContext))
        val feed = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        // The wait comes before pause, so the pause callback runs with the jobs already installed.
        host.waitInstall()
        feed.pause()
    }
}
