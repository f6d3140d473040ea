// Stand-in for the host's zoom utilities: the scenes a zoomed view opens from.
package com.ss.android.ugc.aweme.im.zoom

object ZoomUtils {
    sealed class ZoomScene {
        object MessageTab : ZoomScene()
    }
}
