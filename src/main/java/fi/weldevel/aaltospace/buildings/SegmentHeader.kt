/*
 * Draws a header for one section of the buildings list, which opens and closes that section. It
 * acts as the ExpandableItem of a Groupie ExpandableGroup. Clicking the header toggles the group,
 * spins the arrow icon, and tells the optional listener whether the section was opened or closed.
 * Payload binds with LOADING or LOADED swap the arrow for a spinner and back without rebuilding
 * the row. setExpandableGroup must be called before the first click, because the click handler
 * reads the lateinit group.
 */
package fi.weldevel.aaltospace.buildings

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import fi.weldevel.aaltospace.R
import kotlinx.android.synthetic.main.building_list_segment_header.view.*
import timber.log.Timber

class SegmentHeader(
    private val title: Int,
    private val listener: DoorsHeaderClickListener? = null
) : Item(), ExpandableItem {

    enum class State {
        LOADING,
        LOADED
    }

    /**
     * The animation is built again on every read from the group's current state, and it is read
     * just after the toggle. Expanding gives 180→0 degrees and collapsing gives 0→180. fillAfter
     * keeps the arrow at its final angle, and the pivot is the icon's centre.
     */
    private val rotateAnimation: Animation
        get() {
            val pair = if (expandableGroup.isExpanded) Pair(180.0f, 0.0f) else Pair(0.0f, 180.0f)
            return RotateAnimation(
                pair.first,
                pair.second,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f
            ).apply {
                fillAfter = true
                duration = 250
                interpolator = LinearInterpolator()
            }
        }

    private lateinit var expandableGroup: ExpandableGroup

    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        this.expandableGroup = onToggleListener
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int, payloads: MutableList<Any>) {
        Timber.d("Hello, payloads are here $payloads")
        // LOADED is checked first, so if a payload list holds both states, LOADED wins.
        if (payloads.contains(State.LOADED)) {
            bindProgress(viewHolder, State.LOADED)
        } else if (payloads.contains(State.LOADING)) {
            bindProgress(viewHolder, State.LOADING)
        } else {
            bind(viewHolder, position)
        }
    }

    override fun bind(holder: GroupieViewHolder, position: Int) {
        Timber.d("Hello, bind")
        holder.containerView.building_row_header_title.setText(title)
        holder.containerView.building_row_header_container.setOnClickListener { bindClickListener(holder) }
    }

    private fun bindProgress(holder: GroupieViewHolder, state: State) {
        when (state) {
            State.LOADING -> {
                Timber.d("Hello, About to bindProgress => loading")
                // While loading, the spinner takes the arrow's place. The click listener is left
                // as it was.
                holder.containerView.building_row_header_image.visibility = View.GONE
                holder.containerView.building_row_progress.visibility = View.VISIBLE
            }
            State.LOADED -> {
                Timber.d("Hello, About to bindProgress => loaded")
                holder.containerView.building_row_header_image.visibility = View.VISIBLE
                holder.containerView.building_row_progress.visibility = View.GONE
            }
        }

        // Reaching the LOADED state attaches the toggle handler again, so the header can be
        // clicked after loading.
        if (state == State.LOADED) holder.containerView.building_row_header_container.setOnClickListener { bindClickListener(holder) }
    }

    private fun bindClickListener(holder: GroupieViewHolder) {
        // The flag is flipped before the animation is read, so rotateAnimation sees the new state.
        expandableGroup.isExpanded = !expandableGroup.isExpanded
        holder.containerView.building_row_header_image.startAnimation(rotateAnimation)
        // The listener is told about the state after the toggle: onHidden when the section has
        // just closed, onExpanded when it has just opened.
        if (!expandableGroup.isExpanded) listener?.onHidden() else listener?.onExpanded()
    }

    /**
     * Two headers count as the same row when they share the title resource id. Any other item
     * falls back to Groupie's default check.
     */
    override fun isSameAs(other: com.xwray.groupie.Item<*>): Boolean {
        if (other !is SegmentHeader) return super.isSameAs(other)
        return title == other.title
    }

    override fun getLayout(): Int = R.layout.building_list_segment_header
}
