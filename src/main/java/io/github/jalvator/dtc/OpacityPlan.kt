/*
 * Carries three read-only lists named bottom, top and right, with no logic of its own.
 */
package io.github.jalvator.dtc

class OpacityPlan(
    val bottom: List<Any>,
    val top: List<Any>,
    val right: List<Any>,
)
