/*
 * Installs Xposed hooks into the host app's main process in two phases. handleLoadPackage first
 * hooks Application.attach and the Instrumentation activity lifecycle calls (create, resume,
 * pause, destroy). Each of these passes the event on to one shared set of settings, tracker, fader
 * and controller objects built once per load. In parallel a background scan of the host APK runs.
 * The first resumed activity starts a "dtc-install" thread that waits for the scan and then calls
 * install, which hooks the methods the scan located. The install helpers here log and skip any
 * target they cannot find, leaving the other hooks in place.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.os.Bundle
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.lang.reflect.Method
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class HookEntry : IXposedHookLoadPackage {
    override fun handleLoadPackage(param: XC_LoadPackage.LoadPackageParam) {
        // Only the host's main process, whose process name equals the package name, is hooked.
        // Other packages and the host's other processes return untouched.
        if (param.packageName != HOST_PACKAGE || param.processName != HOST_PACKAGE) return
        // CLAIM lives in the companion object, so a repeated call in the same process only logs
        // and returns instead of hooking everything twice.
        if (!CLAIM.compareAndSet(false, true)) {
            XposedBridge.log("DTC entry already loaded")
            return
        }

        // The scan needs both the APK path and the data directory, so if either is missing nothing
        // at all is hooked.
        val sourcePath = param.appInfo?.sourceDir ?: return
        val dataPath = param.appInfo?.dataDir ?: return
        val loader = param.classLoader
        val hostSettings = Settings.Host()
        val systemFollow = SystemThemeFollow(loader, hostSettings)
        // After attach the Application's base context exists, so settings are initialized from it
        // and system theme following is started with that Application.
        XposedHelpers.findAndHookMethod(
            Application::class.java,
            "attach",
            Context::class.java,
            object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    (param.args.firstOrNull() as? Context)?.let { hostSettings.initialize(it) }
                    (param.thisObject as? Application)?.let(systemFollow::start)
                }
            },
        )
        // These three take only the loader and settings, not the scan, so they are installed
        // immediately rather than in the deferred phase.
        NativeFeedAdaptation(hostSettings).install(loader)
        HomeMenuHider(loader, hostSettings).install()
        // fgBlock is kept because the resume and pause hooks below report foreground changes to
        // it.
        val fgBlock = BlockForegroundResume(loader, hostSettings).also { it.install() }

        // From here on the objects are created once and captured both by the lifecycle hooks and
        // by install, so both phases share the same state.
        val tracker = ForegroundTracker()
        val fader = ScreenFader()
        val clean = CleanController(fader, tracker, hostSettings)
        val opacity = ControlOpacity(hostSettings, fader)
        val longNotice = LongVideoNotice(hostSettings, tracker)
        val immersive = TopImmersive()
        // 在后台线程做扫描，与首页冷启动并行
        val scanFuture = CompletableFuture.supplyAsync { Queries.scan(sourcePath, dataPath) }
        // Guards the one-shot second phase: compareAndSet lets only the first resume that gets
        // here start the install thread.
        val installed = AtomicBoolean(false)

        // 创建前同步设置快照并让系统主题跟随生效
        XposedHelpers.findAndHookMethod(
            Instrumentation::class.java,
            "callActivityOnCreate",
            Activity::class.java,
            Bundle::class.java,
            object : XC_MethodHook() {
                // A settings bundle carried in the intent is tried first. If it is absent or
                // acceptIntentSnapshot rejects it, settings are re-read with initialize(act, true)
                // instead. An accepted bundle is removed from the intent, so the resume hook will
                // not see it again.
                override fun beforeHookedMethod(param: MethodHookParam) {
                    val act = param.args.firstOrNull() as? Activity ?: return
                    val snapshot = act.intent?.getBundleExtra(Settings.EXTRA_SYNC_SETTINGS)
                    if (snapshot == null || !hostSettings.acceptIntentSnapshot(act, snapshot)) {
                        hostSettings.initialize(act, true)
                    } else {
                        act.intent.removeExtra(Settings.EXTRA_SYNC_SETTINGS)
                    }
                    systemFollow.beforeCreate(act)
                }

                override fun afterHookedMethod(param: MethodHookParam) {
                    // If onCreate threw, the activity is not reported to systemFollow as created.
                    if (param.hasThrowable()) return
                    (param.args.firstOrNull() as? Activity)?.let(systemFollow::created)
                }
            },
        )

        // 跟踪前台 + 一次性安装
        XposedHelpers.findAndHookMethod(
            Instrumentation::class.java,
            "callActivityOnResume",
            Activity::class.java,
            object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    val act = param.args[0] as? Activity
                    if (act != null) {
                        val snapshot = act.intent?.getBundleExtra(Settings.EXTRA_SYNC_SETTINGS)
                        // A snapshot still present at resume is applied and removed. Unlike the
                        // create hook, this path calls initialize(act, true) afterwards in every
                        // case.
                        if (snapshot != null) {
                            hostSettings.acceptIntentSnapshot(act, snapshot)
                            act.intent.removeExtra(Settings.EXTRA_SYNC_SETTINGS)
                        }
                        hostSettings.initialize(act, true)
                        fgBlock.onForeground(act)
                        systemFollow.resumed(act)
                        // The tracker is told about the new foreground activity before clean and
                        // opacity are notified.
                        tracker.resumed(act)
                        clean.onForegroundChanged(act)
                        opacity.resumed(act)
                        // An immersive failure is only logged, so it cannot abort the rest of the
                        // resume handling.
                        runCatching { immersive.apply(act, hostSettings) }
                            .onFailure { XposedBridge.log("DTC immersive failed: $it") }
                    }
                    // 首次 resume 时在单独线程等待扫描完成，再安装其余 hook
                    if (installed.compareAndSet(false, true)) {
                        // scanFuture.join blocks only this thread, so resume returns at once even
                        // if the scan is still running. If the scan threw, join rethrows it and
                        // the catch below logs it, and the second phase never runs.
                        Thread({
                            try {
                                install(
                                    scanFuture.join(),
                                    loader,
                                    clean,
                                    tracker,
                                    hostSettings,
                                    immersive,
                                    opacity,
                                    longNotice,
                                )
                            } catch (error: Throwable) {
                                XposedBridge.log("DTC install failed: $error")
                            }
                        }, "dtc-install").start()
                    }
                }
            },
        )

        XposedHelpers.findAndHookMethod(
            Instrumentation::class.java,
            "callActivityOnPause",
            Activity::class.java,
            object : XC_MethodHook() {
                // Runs before the activity's onPause. clean receives null, so from here on no
                // activity counts as foreground for it.
                override fun beforeHookedMethod(param: MethodHookParam) {
                    val act = param.args[0] as? Activity ?: return
                    systemFollow.paused(act)
                    tracker.paused()
                    fgBlock.onBackground(act)
                    clean.onForegroundChanged(null)
                    opacity.paused(act)
                    immersive.pause(act)
                }
            },
        )

        XposedHelpers.findAndHookMethod(
            Instrumentation::class.java,
            "callActivityOnDestroy",
            Activity::class.java,
            object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    (param.args.firstOrNull() as? Activity)?.let(systemFollow::destroyed)
                }
            },
        )

        XposedBridge.log("DTC loaded")
    }

    /**
     * Steps run in this order on the dtc-install thread. An exception that escapes any step stops
     * all later steps and is logged by the thread's catch. installConfirms, installBottom and
     * installOverflow catch their own failures.
     */
    private fun install(
        scan: Queries.Scan,
        loader: ClassLoader,
        clean: CleanController,
        tracker: ForegroundTracker,
        settings: Settings.Host,
        immersive: TopImmersive,
        opacity: ControlOpacity,
        longNotice: LongVideoNotice,
    ) {
        installDoubleTap(scan, loader, clean, settings)
        CommentPanelRefresh(loader, settings, clean, tracker).install(scan)
        FeedFeatures(loader, settings, scan).install()
        AvatarFeatures(loader, settings, scan).install()
        SettingsEntry(loader).install()
        PrivacyFeatures(loader, settings, scan).install()
        ShareFeatures(loader, settings, scan).install()
        ChatFeatures(loader, settings, scan).install()
        PlaybackCompletion(scan, loader, settings).install()
        installPlayback(scan, loader, clean, immersive)
        installConfirms(scan, loader, tracker, settings)
        installBottom(scan, loader, settings)
        installOverflow(scan, loader, settings)
        VideoChangeDispatcher(scan, loader, settings, opacity, longNotice).install()
    }

    private fun installDoubleTap(
        scan: Queries.Scan,
        loader: ClassLoader,
        clean: CleanController,
        settings: Settings.Host,
    ) {
        // Both the digg target and the tap target must be found, otherwise neither is hooked.
        val digg = scan.optional("double-digg", loader)
        val tap = scan.optional("double-tap", loader)
        if (digg == null || tap == null) {
            XposedBridge.log(
                "DTC double tap unavailable: digg=${digg != null} tap=${tap != null}",
            )
            return
        }
        XposedBridge.hookMethod(
            digg,
            object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // Setting result to null in a before-hook makes Xposed skip the original
                    // method, so the double-tap like is suppressed.
                    if (settings.features().disableDoubleTapDigg) param.result = null
                }
            },
        )
        XposedBridge.hookMethod(
            tap,
            object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    // Runs after the original tap handling, and only while doubleTapClean is
                    // enabled when the tap happens.
                    if (settings.features().doubleTapClean) clean.onDoubleTap()
                }
            },
        )
        XposedBridge.log(
            "DTC double tap: ${tap.declaringClass.simpleName}#${tap.name}",
        )
    }

    private fun installPlayback(
        scan: Queries.Scan,
        loader: ClassLoader,
        clean: CleanController,
        immersive: TopImmersive,
    ) {
        val owner = scan.declaringClass("video-engine", loader)
        // playPause is looked up on the class that declares the scanned "video-engine" method and
        // yields a (play, pause) pair.
        val playPause = owner?.let(Queries::playPause)
        if (owner == null || playPause == null) {
            XposedBridge.log("DTC playback unavailable")
            return
        }
        val play = playPause.first
        val pause = playPause.second
        XposedBridge.hookMethod(
            play,
            object : XC_MethodHook() {
                // Runs before the engine's own play logic, on every play call.
                override fun beforeHookedMethod(param: MethodHookParam) {
                    clean.onPlay()
                    immersive.refresh()
                }
            },
        )
        XposedBridge.hookMethod(
            pause,
            object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    clean.onPause()
                }
            },
        )
        XposedBridge.log(
            "DTC playback: ${owner.simpleName}#${play.name}/${pause.name}",
        )
    }

    // 给点赞 / 收藏 / 关注前插「二次确认」。
    // 挂点缺失或失败则跳过该项，不影响其余项。
    private fun installConfirms(
        scan: Queries.Scan,
        loader: ClassLoader,
        tracker: ForegroundTracker,
        settings: Settings.Host,
    ) {
        // The setting is passed as a lambda rather than a value, which lets ConfirmActions read
        // the current confirmActions flag instead of a copy taken at install time.
        val confirms =
            ConfirmActions(tracker) { settings.features().confirmActions }
        installConfirm(scan, loader, "like", "点赞") { confirms.hook(it, "点赞") }
        installConfirm(scan, loader, "collect", "收藏") { confirms.hook(it, "收藏") }
        installConfirm(scan, loader, "follow", "关注") { confirms.hook(it, "关注") }
    }

    // 点赞的挂点需换成其点击监听方法
    private inline fun installConfirm(
        scan: Queries.Scan,
        loader: ClassLoader,
        key: String,
        label: String,
        install: (Method) -> Unit,
    ) {
        try {
            // Because this function is inline, return here exits installConfirm. A missing key is
            // skipped silently, with no log line.
            var method = scan.optional(key, loader) ?: return
            if (key == "like") {
                // For "like", the scanned method is replaced by the result of likeClickListener.
                // If that returns null the item is skipped silently as well.
                method = likeClickListener(method) ?: return
            }
            install(method)
            XposedBridge.log(
                "DTC confirm $label: ${method.declaringClass.simpleName}#${method.name}",
            )
        } catch (error: Throwable) {
            // Any throwable from the lookup or the hook is logged with its label, and the
            // remaining confirm items still run.
            XposedBridge.log("DTC confirm $label unavailable: $error")
        }
    }

    // 外层 catch 兜底。
    private fun installBottom(
        scan: Queries.Scan,
        loader: ClassLoader,
        settings: Settings.Host,
    ) {
        runCatching {
            BottomTransparency(scan, loader, settings).install()
        }.onFailure { XposedBridge.log("DTC bottom clear unavailable: $it") }
    }

    private fun installOverflow(
        scan: Queries.Scan,
        loader: ClassLoader,
        settings: Settings.Host,
    ) {
        // As with installBottom, a failure here is logged and does not reach install's caller.
        runCatching { OverflowFix(scan, loader, settings).install() }
            .onFailure { XposedBridge.log("DTC overflow unavailable: $it") }
    }

    companion object {
        const val TAG = "DTC"
        const val HOST_PACKAGE = "com.ss.android.ugc.aweme"
        const val MODULE_PACKAGE = "io.github.jalvator.dtc"

        /**
         * A process-wide flag set by the first handleLoadPackage call that passes the package and
         * process check. It is never reset.
         */
        private val CLAIM = AtomicBoolean(false)
    }
}
