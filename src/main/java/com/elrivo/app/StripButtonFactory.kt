/*
 * Builds empty, focusable buttons sized to their content for horizontal strips, with a right
 * margin of one percent of the screen width between them.
 */
package com.elrivo.app

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Empty button for the season strip; SeasonLabelBinder fills its label.
 */
class StripButtonFactory(private val activity: MainActivity) : () -> View {
    override fun invoke(): View {
        // The adapter sets its own click listener on this view, which replaces the one passed
        // here.
        val v = activity.button("", EmptyAction)
        val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val g = activity.w(1f)
        // Right margin only, spacing consecutive season buttons apart.
        lp.setMargins(0, 0, g, 0)
        v.layoutParams = lp
        return v
    }
}
