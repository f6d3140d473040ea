/*
 * Holds one immutable set of five boolean display settings, the feature options and a revision
 * number, and converts it to and from string-keyed maps. fromStored fills in missing stored keys
 * and fromComplete demands every payload key. Both then go through fromPayload, which checks types
 * before building the snapshot. values() goes the other way and produces a flat map that includes
 * the revision.
 */
package io.github.jalvator.dtc

data class SettingsSnapshot(
    val revision: Long,
    val top: Boolean,
    val bottom: Boolean,
    val overflowX: Boolean,
    val overflowY: Boolean,
    val imageOverflowX: Boolean,
    val features: FeatureOptions = FeatureOptions(),
) {
    /**
     * If raw returns a value that is not a Boolean, this throws instead of falling back to a
     * default.
     */
    fun value(key: String): Boolean = raw(key) as? Boolean
        ?: throw IllegalArgumentException("Setting is not Boolean: $key")

    /**
     * The five fixed keys are read from fields; any other key is looked up in the feature map, so
     * an unknown key throws.
     */
    fun raw(key: String): Any = when (key) {
        "top" -> top
        "bottom" -> bottom
        "overflow-x" -> overflowX
        "overflow-y" -> overflowY
        "image-overflow-x" -> imageOverflowX
        else -> features.values()[key]
            ?: throw IllegalArgumentException("Unknown setting: $key")
    }

    /**
     * Map plus keeps the right-hand entry when keys repeat, so the revision added last wins over a
     * same-named feature key.
     */
    fun values(): Map<String, Any> = mapOf(
        "top" to top,
        "bottom" to bottom,
        "overflow-x" to overflowX,
        "overflow-y" to overflowY,
        "image-overflow-x" to imageOverflowX,
    ) + features.values() + (REVISION_KEY to revision)

    companion object {
        const val REVISION_KEY = "settings-revision"

        val KEYS = listOf("top", "bottom", "overflow-x", "overflow-y", "image-overflow-x")
        // REVISION_KEY is left out, so fromComplete relies on fromPayload's require to check the
        // revision.
        val PAYLOAD_KEYS = KEYS.toSet() + FeatureOptions.KEYS

        // fromPayload rejects negative revisions, so a revision of -1 can never come from parsing.
        val UNAVAILABLE = SettingsSnapshot(
            revision = -1,
            top = false,
            bottom = false,
            overflowX = false,
            overflowY = false,
            imageOverflowX = false,
            features = FeatureOptions(doubleTapClean = false, disableDoubleTapDigg = false, confirmActions = false),
        )

        fun fromComplete(values: Map<String, *>): SettingsSnapshot {
            // containsKey only checks that a key is present; a key mapped to null passes here and
            // fails later in the type checks.
            require(PAYLOAD_KEYS.all(values::containsKey)) { "Incomplete settings snapshot" }
            return fromPayload(values[REVISION_KEY], values)
        }

        // Keys absent from storage default to enabled.
        fun fromStored(values: Map<String, *>): SettingsSnapshot = fromPayload(
            revision = values[REVISION_KEY] ?: 0L,
            values = values + KEYS.associateWith { key -> if (values.containsKey(key)) values[key] else true },
        )

        fun fromPayload(revision: Any?, values: Map<String, *>): SettingsSnapshot {
            // Only a Long passes, so a revision stored as an Int, for example 3, is rejected even
            // though its value is fine.
            require(revision is Long && revision >= 0) { "Invalid settings revision" }
            require(KEYS.all { key -> values[key] is Boolean }) {
                "Incomplete or invalid settings response"
            }
            // These casts cannot fail, because the require above has checked that every key in
            // KEYS holds a Boolean.
            return SettingsSnapshot(
                revision = revision,
                top = values.getValue("top") as Boolean,
                bottom = values.getValue("bottom") as Boolean,
                overflowX = values.getValue("overflow-x") as Boolean,
                overflowY = values.getValue("overflow-y") as Boolean,
                imageOverflowX = values.getValue("image-overflow-x") as Boolean,
                features = FeatureOptions.fromValues(values),
            )
        }
    }
}
