/*
 * Switches the grid to one category, rebuilds it, redraws the category list and focuses the first
 * entry.
 */
package com.elrivo.app

class GridCatAction(private val activity: MainActivity, private val cat: MainActivity.Cat) : () -> Unit {
    override fun invoke() {
        activity.gridCat = cat.id
        activity.refreshGrid()
        activity.gridCatsRv?.adapter?.notifyDataSetChanged()
        activity.focusGrid(0)
    }
}
