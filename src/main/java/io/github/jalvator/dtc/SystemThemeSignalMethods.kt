/*
 * Returns the methods declared directly on `owner`, not inherited ones, named
 * `handleConfigurationChanged`, returning void and taking `configuration` first, skipping bridge
 * and synthetic ones.
 */
package io.github.jalvator.dtc

import java.lang.reflect.Method

internal object SystemThemeSignalMethods {
    fun find(owner: Class<*>, configuration: Class<*>): List<Method> {
        return owner.declaredMethods
            .filter { method ->
                method.name == "handleConfigurationChanged" &&
                    method.returnType == Void.TYPE &&
                    method.parameterTypes.firstOrNull() == configuration &&
                    !method.isBridge &&
                    !method.isSynthetic
            }
    }
}
