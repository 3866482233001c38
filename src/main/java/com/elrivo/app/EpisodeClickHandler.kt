/*
 * On a click, plays the season held in curTemp at that moment as a full episode list, starting at
 * index i.
 */
package com.elrivo.app

import kotlin.jvm.internal.Ref

class EpisodeClickHandler(private val activity: MainActivity, private val curTemp: Ref.ObjectRef<Temporada>, private val item: Item) : (Episodio, Int) -> Unit {
    override fun invoke(e: Episodio, i: Int) {
        activity.playFull(OpenSerieTask.epItems(item, curTemp.element), i, false)
    }
}
