package io.github.jalvator.dtc

// PLACEHOLDER until issue 6 writes it.
internal class ChatFeatures(private val loader: ClassLoader, private val settings: Settings.Host, private val scan: Queries.Scan) {
    fun install() {}
}
