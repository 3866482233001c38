/*
 * Fills one grid cell with an item's logo and title, finding the child views by the tags "img" and
 * "name".
 */
package com.elrivo.app

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest

object GridItemBinder : (View, Item, Int) -> Unit {
    override fun invoke(v: View, item: Item, index: Int) {
        val img = v.findViewWithTag<ImageView>("img")
        if (item.logo.isNotEmpty()) {
            val loader = Coil.imageLoader(img.context)
            // Coil loads the image asynchronously straight into the ImageView, with crossfade
            // turned off.
            val request = ImageRequest.Builder(img.context).data(item.logo).target(img).crossfade(false).build()
            loader.enqueue(request)
        } else img.setImageDrawable(null)
        v.findViewWithTag<TextView>("name").text = item.titulo
    }
}
