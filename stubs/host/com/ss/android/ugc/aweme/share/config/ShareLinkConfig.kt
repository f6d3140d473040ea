// Stand-in for the host's share link settings: the title the host puts before a copied link.
package com.ss.android.ugc.aweme.share.config

class ShareLinkConfig(@JvmField val title: String)
