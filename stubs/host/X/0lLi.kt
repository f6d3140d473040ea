// Stand-in for the host's chat row adapter delegate: holds the adapter controller.
package X

import com.ss.android.ugc.aweme.im.business.chat.msgcell.common.CellAdapterController

class `0lLi`(val LIZ: CellAdapterController)
