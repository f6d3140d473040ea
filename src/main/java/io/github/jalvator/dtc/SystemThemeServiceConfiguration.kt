/*
 * Reflectively binds a static getService on the bridge class and an instance getConfiguration on
 * the contract. Their shapes are checked at construction, so configuration() can chain the two
 * calls.
 */
package io.github.jalvator.dtc

import java.lang.reflect.Modifier

internal class SystemThemeServiceConfiguration(
  bridge: Class<*>,
  contract: Class<*>,
  configuration: Class<*>
) {
  private val service = bridge.getDeclaredMethod("getService").apply { isAccessible = true }
  private val read = contract.getMethod("getConfiguration").apply { isAccessible = true }

  init {
    // A mismatched shape throws IllegalArgumentException when the object is built.
    require(Modifier.isStatic(service.modifiers))
    require(contract.isAssignableFrom(service.returnType))
    require(!Modifier.isStatic(read.modifiers))
    require(read.returnType == configuration)
  }

  /**
   * Returns null when getService returns null.
   */
  fun configuration(): Any? =
    service.invoke(null)?.let(read::invoke)
}
