package com.jq.gm.util

import android.content.Context

object StringUtil {
    /** Converts dp to pixels with the screen density, rounded to the nearest pixel. */
    fun dip2px(context: Context, dp: Int): Int {
        // Adding 0.5 before truncating rounds: 10 dp at density 2.75 is 27.5, which becomes 28 px.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
