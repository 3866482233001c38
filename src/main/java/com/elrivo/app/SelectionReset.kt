/*
 * Callback that clears a view's selected state and ignores the index.
 */
package com.elrivo.app

import android.view.View

class SelectionReset : (View, Int) -> Unit {
    override fun invoke(v: View, i: Int) {
        v.isSelected = false
    }
}
