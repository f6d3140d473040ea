/*
 * Joins bundled third-party notice and license assets into one text, read in the listed order.
 */
package io.github.jalvator.dtc

internal class LoadLicenseTexts(private val activity: SettingsActivity) {
    /**
     * If any file fails to open or read, the whole result becomes the failure string rather than a
     * partial text.
     */
    fun load(): String = runCatching {
        listOf(
            "COUI-NOTICE.txt",
            "COUI-LICENSE.txt",
            "NukeApp-OSS-NOTICE.txt",
            "NukeApp-OSS-LICENSE.txt",
            "DouyinScape-NOTICE.txt",
            "DouyinScape-LICENSE.txt",
        ).joinToString("\n\n") { name ->
            readLicense(name)
        }
    }.getOrElse {
        activity.getString(R.string.feature_license_failed)
    }

    /**
     * `use` closes the reader even when reading throws.
     */
    private fun readLicense(name: String): String =
        activity.assets.open("third-party/$name").bufferedReader().use { it.readText() }
}
