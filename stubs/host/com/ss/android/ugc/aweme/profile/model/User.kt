// Stand-in for the host's user model: the live room id of a user who is streaming (0 when not live).
package com.ss.android.ugc.aweme.profile.model

class User {
    @JvmField var roomId: Long = 0L
}
