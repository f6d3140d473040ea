package io.github.jalvator.dtc

/**
 * Holds the view handles a clean-screen pass selected, in planning order.
 */
class CleanPlan(val views: List<Any>)
