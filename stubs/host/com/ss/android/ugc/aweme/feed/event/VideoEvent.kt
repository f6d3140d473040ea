// Stand-in for the host's feed video event (type RESUME resumes playback).
package com.ss.android.ugc.aweme.feed.event

class VideoEvent(@JvmField val type: Int) {
    companion object {
        const val RESUME = 0
    }
}
