// Stand-in for the status the host's server reports for a feed item (its class found by its text form).
package com.ss.android.ugc.aweme.feed.model

class AwemeStatus(@JvmField val reviewStatus: Int, @JvmField val smartClientType: Int) {
    override fun toString(): String {
        val type = ",smartClientType="
        return "AwemeStatus(reviewStatus=" + reviewStatus + type + smartClientType + ")"
    }
}
