/*
 * Episode click callback that ignores the click and its index.
 */
package com.elrivo.app

object EpisodeRowClickNoOp : (Episodio, Int) -> Unit {
    override fun invoke(e: Episodio, i: Int) {}
}
