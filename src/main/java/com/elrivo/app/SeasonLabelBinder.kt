/*
 * Labels a season button "Temporada N" and selects it only when it is the same object as curTemp's
 * season.
 */
package com.elrivo.app

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SeasonLabelBinder(private val curTemp: Ref.ObjectRef<Temporada>) : (View, Temporada, Int) -> Unit {
    override fun invoke(vw: View, t: Temporada, i: Int) {
        val b = vw as TextView
        b.text = "Temporada " + t.numero
        b.isSelected = t === curTemp.element
    }
}
