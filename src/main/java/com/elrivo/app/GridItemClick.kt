/*
 * Routes a grid tap: series items with an episodiosUrl open as a series; all others start playback
 * at the tapped index.
 */
package com.elrivo.app

class GridItemClick(private val section: String, private val activity: MainActivity) : (Item, Int) -> Unit {
    override fun invoke(item: Item, index: Int) {
        if (section == "series" && item.episodiosUrl != null) activity.openSerie(item)
        else activity.playFull(activity.gridAdapter?.data ?: emptyList(), index, false)
    }
}
