// Stand-in for the host's view holder of one feed item.
package com.ss.android.ugc.aweme.feed.adapter

interface IFeedViewHolder
