// Stand-in for the host's feed item (one video), with the members the module reads by name.
package com.ss.android.ugc.aweme.feed.model

class Aweme(@JvmField val aid: String, @JvmField val duration: Int) {
    // What the viewer did with this item.
    @JvmField var likes = 0
    @JvmField var collects = 0
    @JvmField var follows = 0
}
