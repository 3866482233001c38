/*
 * Builds one focusable, clickable horizontal episode row for a RecyclerView: a fixed-width number
 * text tagged "n" and a single-line title tagged "t". EpisodeRowBinder later finds these views by
 * those tags, so the tags must stay in step with it.
 */
package com.elrivo.app

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class EpisodeRowFactory(private val activity: MainActivity) : () -> View {
    override fun invoke(): View {
        val ll = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; isFocusable = true; isClickable = true
            background = activity.focusBg(Color.parseColor("#15161C"))
            setPadding(activity.w(1.4f), activity.h(1.6f), activity.w(1.4f), activity.h(1.6f))
        }
        val num = activity.text("", 2.6f, true, Color.parseColor("#64B5F6")).apply { tag = "n" }
        ll.addView(num, LinearLayout.LayoutParams(activity.w(6f), ViewGroup.LayoutParams.WRAP_CONTENT))
        val tt = activity.text("", 2.6f, false, Color.WHITE).apply {
            tag = "t"; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        // Zero width with weight 1 lets the title take whatever width the number column leaves, so
        // a long title is cut with an ellipsis instead of widening the row.
        ll.addView(tt, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // RecyclerView layout params are needed because a RecyclerView attaches this row, and the
        // bottom margin spaces consecutive rows.
        val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(0, 0, 0, activity.h(0.8f))
        ll.layoutParams = lp
        return ll
    }
}
