/*
 * Shows a door's signal strength as a row of three small bars, with the first N bars in the active
 * colour. init builds the bars once. setSignalStrength(Door.SignalStrength) maps the strength to a
 * bar count, and a private overload recolours each child by its index. For example, MEDIUM gives
 * count 2, so bars 0 and 1 are green and bar 2 is grey.
 */
package fi.weldevel.aaltospace.buildings

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.Door

class SignalView(ctx: Context, attrs: AttributeSet) : LinearLayout(ctx, attrs) {
    /**
     * All bars share these two drawables when recoloured. The bars created in init start with
     * their own inactive drawable.
     */
    private val activeBar = ColorDrawable(ContextCompat.getColor(context, BAR_ACTIVE_COLOR))
    private val inactiveBar = ColorDrawable(ContextCompat.getColor(context, BAR_INACTIVE_COLOR))

    init {
        (0 until 3).forEach { n ->
            val v = View(ctx).apply {
                background = ColorDrawable(ContextCompat.getColor(ctx, BAR_INACTIVE_COLOR))
                layoutParams = LayoutParams(
                    dpToPix(this, BAR_DP_WIDTH).toInt(),
                    dpToPix(this, BAR_DP_HEIGHT).toInt()
                )
                // Only bars 1 and 2 get a start margin, so there is 4 dp between bars but none
                // before the first.
                when (n) {
                    in 1..2 -> (layoutParams as LayoutParams).marginStart =
                        dpToPix(this, BAR_DP_SPACE).toInt()
                }
            }
            addView(v)
        }
    }

    fun setSignalStrength(signalStrength: Door.SignalStrength) {
        when (signalStrength) {
            Door.SignalStrength.NONE -> setSignalStrength(0)
            Door.SignalStrength.LOW -> setSignalStrength(1)
            Door.SignalStrength.MEDIUM -> setSignalStrength(2)
            Door.SignalStrength.HIGH -> setSignalStrength(3)
        }
    }

    private fun setSignalStrength(count: Int) {
        // NONE (0) makes every bar inactive, and HIGH (3) makes all three active.
        children.forEachIndexed { index, view ->
            if (index < count) view.background = activeBar
            if (index >= count) view.background = inactiveBar
        }
    }
}

/**
 * Converts dp to pixels with the view's display metrics. Callers truncate the result with toInt.
 */
private fun dpToPix(view: View, dp: Float) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    dp,
    view.resources.displayMetrics
)

private const val BAR_DP_WIDTH = 10F
private const val BAR_DP_HEIGHT = 15F
private const val BAR_DP_SPACE = 4F
private const val BAR_ACTIVE_COLOR = R.color.darkGreen
private const val BAR_INACTIVE_COLOR = R.color.mainGray
