// Stand-in for the host's feed item Aweme: its type and author.
package com.ss.android.ugc.aweme.feed.model

import com.ss.android.ugc.aweme.profile.model.User

class Aweme(private val awemeType: Int = 0) {
    @JvmField var author: User? = null

    fun getAwemeType(): Int = awemeType
}
