// Stand-in for the host's comment dialog event (named by CommentPanelRefresh): LIZ the state (1 open),
// LIZJ the hashCode of the activity it belongs to.
package X

class `0wtp`(@JvmField val LIZ: Int, @JvmField val LIZJ: Int)
