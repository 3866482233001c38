/*
 * Fills the views tagged "n" and "t" that EpisodeRowFactory creates, e.g. episode 3 shows "E3",
 * and an empty title shows "Episódio 3".
 */
package com.elrivo.app

import android.view.View
import android.widget.TextView

object EpisodeRowBinder : (View, Episodio, Int) -> Unit {
    override fun invoke(vw: View, e: Episodio, i: Int) {
        vw.findViewWithTag<TextView>("n").text = "E" + e.numero
        vw.findViewWithTag<TextView>("t").text =
            if (e.titulo.isEmpty()) "Episódio " + e.numero else e.titulo
    }
}
