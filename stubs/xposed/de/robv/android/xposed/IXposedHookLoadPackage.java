// Stand-in for the Xposed framework API (not served by any package registry here), written for
// this project from the module's own calls: only the members the module uses.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Implemented by a module's entry class (the one named in {@code assets/xposed_init}). The
 * framework calls {@link #handleLoadPackage} once for each app package it loads into a process.
 */
public interface IXposedHookLoadPackage {
    /**
     * Called when a package is loaded into a process.
     *
     * @param lpparam what was loaded: package and process names, class loader and app info
     */
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
