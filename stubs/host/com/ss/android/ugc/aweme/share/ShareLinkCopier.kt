// Stand-in for the host's share link copy: copyLink puts the share title and the link on the clipboard.
package com.ss.android.ugc.aweme.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.ss.android.ugc.aweme.share.config.ShareLinkConfig
import de.robv.android.xposed.XposedBridge

class ShareLinkCopier {
    fun copyLink(config: ShareLinkConfig, context: Context, link: String, onCopied: (Boolean) -> Unit) {
        if (!XposedBridge.enteringOriginal(COPY)) {
            XposedBridge.invokeHooked(COPY, this, arrayOf(config, context, link, onCopied))
            return
        }
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText(null, config.title + " " + link))
        onCopied(true)
    }

    private companion object {
        val COPY = ShareLinkCopier::class.java.getDeclaredMethod(
            "copyLink", ShareLinkConfig::class.java, Context::class.java, String::class.java, Function1::class.java,
        )
    }
}
