/*
 * Only getIdentifier is replaced: it calls the framework's own getIdentifier on the real Resources
 * through a @Direct reflector, with HookEntry.HOST_PACKAGE as the default package swapped for the
 * test application's package name; any other or null default package is passed on unchanged.
 */
package io.github.jalvator.dtc

import android.content.res.Resources
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The host's resources (stubs/host/res) are built into the test app's package, so a name looked up
 * under the host's package is looked up there. Register with @Config(shadows = [ShadowHostResources::class]).
 */
@Implements(Resources::class)
class ShadowHostResources : ShadowResources() {
    @RealObject private lateinit var real: Resources

    @Implementation
    protected fun getIdentifier(name: String, defType: String?, defPackage: String?): Int =
        reflector(Original::class.java, real).getIdentifier(
            name, defType, if (defPackage == HookEntry.HOST_PACKAGE) RuntimeEnvironment.getApplication().packageName else defPackage
        )

    @ForType(Resources::class)
    interface Original {
        @Direct fun getIdentifier(name: String, defType: String?, defPackage: String?): Int
    }
}
