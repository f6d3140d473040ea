/*
 * Tells which of the two menus, top or bottom, a host builder method produces.
 */
package io.github.jalvator.dtc

enum class MenuBuilderRole {
    TOP,
    BOTTOM,
}
