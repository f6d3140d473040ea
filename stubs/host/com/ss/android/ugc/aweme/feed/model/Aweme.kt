// Stand-in for the host's feed item (one video), with the members the module reads by name.
package com.ss.android.ugc.aweme.feed.model

import com.ss.android.ugc.aweme.profile.model.User

class Aweme(@JvmField val aid: String, @JvmField val duration: Int, private val awemeType: Int = 0) {
    // What the viewer did with this item.
    @JvmField var likes = 0
    @JvmField var collects = 0
    @JvmField var follows = 0
    @JvmField var author: User? = null

    fun getAwemeType(): Int = awemeType
}
