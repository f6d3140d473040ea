// Stand-in for the host's player status event (status COMPLETED at the end of a video).
package com.ss.android.ugc.aweme.shortvideo.event

class VideoPlayerStatus(val status: Int) {
    companion object {
        const val COMPLETED = 7
    }
}
