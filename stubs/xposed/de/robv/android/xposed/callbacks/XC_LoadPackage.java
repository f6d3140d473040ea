// Stand-in for the Xposed framework API (not served by any package registry here), written for
// this project from the module's own calls: only the members the module uses.
package de.robv.android.xposed.callbacks;

import android.content.pm.ApplicationInfo;

/** Holder of {@link LoadPackageParam}, the argument of a package-load callback. */
public abstract class XC_LoadPackage {
    /**
     * This constructor is private, so unlike Xposed's XC_LoadPackage, which modules subclass as a
     * load callback, this stub cannot be extended.
     */
    private XC_LoadPackage() {
    }

    /**
     * Describes one package loaded into one process. Whoever plays the framework's part (a test or
     * the start example) fills the public fields and hands the object to
     * {@code IXposedHookLoadPackage.handleLoadPackage}.
     */
    public static final class LoadPackageParam {
        /** Package name of the app being loaded. */
        public String packageName;
        /** Name of the process it is loaded into (equal to the package name for the main process). */
        public String processName;
        /** Class loader of the app's own classes. */
        public ClassLoader classLoader;
        /** The app's application info ({@code sourceDir} is the APK path, {@code dataDir} its data folder). */
        public ApplicationInfo appInfo;

        /** An empty description; fill the fields before use. */
        public LoadPackageParam() {
        }
    }
}
