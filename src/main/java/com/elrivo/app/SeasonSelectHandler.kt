/*
 * Sets curTemp first, because both rebinds read it. Then it swaps the episode data, rebinds the
 * season strip so the new season shows selected, and focuses the first episode.
 */
package com.elrivo.app

import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class SeasonSelectHandler(
    private val curTemp: Ref.ObjectRef<Temporada>,
    private val epAdapter: MainActivity.Adapter<Episodio>,
    private val seasons: RecyclerView,
    private val activity: MainActivity,
    private val eps: RecyclerView,
) : (Temporada, Int) -> Unit {
    override fun invoke(t: Temporada, i: Int) {
        curTemp.element = t; epAdapter.data = t.episodios; epAdapter.notifyDataSetChanged(); seasons.adapter?.notifyDataSetChanged(); activity.focusAt(eps, 0)
    }
}
