/*
 * Shows one door row: floor, name, a tinted state icon, state text and a signal-strength
 * indicator. Map and open taps go to a DoorsClickListener. A full bind draws everything from the
 * constructor's door. A bind with a Door payload redraws only the state parts, using that payload.
 * Both paths go through setImageState and setTextState, which map each Door.State to a colour, an
 * icon and a text.
 */
package fi.weldevel.aaltospace.buildings

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.Door

class DoorItem(
        val door: Door,
        private val listener: DoorsClickListener
)
    : Item() {

    override fun bind(viewHolder: GroupieViewHolder, position: Int, payloads: MutableList<Any>) {
        // The first payload is cast to Door?. An empty payload list gives null and falls back to a
        // full bind; a non-null payload that is not a Door throws ClassCastException.
        when (val item: Door? = payloads.firstOrNull() as Door?) {
            null -> {
                bind(viewHolder, position)
            }
            else -> {
                bindDoor(viewHolder, item)
            }
        }
    }

    /**
     * Id and sameness follow the door id, so a row keeps its identity across list updates even
     * when the door's other fields change.
     */
    override fun getId(): Long {
        return door.id.hashCode().toLong()
    }

    override fun isSameAs(other: com.xwray.groupie.Item<*>): Boolean {
        return if (other is DoorItem) {
            door.id == other.door.id
        } else super.isSameAs(other)
    }

    override fun getLayout(): Int {
        return R.layout.building_list_door_item_view
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.containerView.findViewById<TextView>(R.id.door_description)
                .apply {
                    text = context.getString(R.string.floor_name, door.floor)
                }
        viewHolder.containerView.findViewById<TextView>(R.id.door_name).text = door.name

        setImageState(viewHolder.containerView.findViewById(R.id.door_state_image), door)
        setTextState(viewHolder.containerView.findViewById(R.id.door_state_text), door)

        viewHolder.containerView.findViewById<SignalView>(R.id.door_state_sff_indicator)
                .setSignalStrength(door.signalStrengthEnum)

        viewHolder.containerView.findViewById<TextView>(R.id.door_show_on_map).setOnClickListener {
            listener.onMapClicked(door)
        }

        viewHolder.containerView.findViewById<LinearLayout>(R.id.door_state_container).setOnClickListener {
            // Taps on the state area reach the listener only while the door reports itself
            // connectable; otherwise they do nothing.
            if (door.isConnectable) {
                listener.onDoorClicked(door)
            }
        }
    }

    /**
     * The payload path leaves floor and name as they were bound earlier. It rebinds the listeners
     * so that taps report the payload door, not the door the item was built with.
     */
    private fun bindDoor(viewHolder: GroupieViewHolder, door: Door) {
        setImageState(viewHolder.containerView.findViewById(R.id.door_state_image), door)
        setTextState(viewHolder.containerView.findViewById(R.id.door_state_text), door)

        viewHolder.containerView.findViewById<SignalView>(R.id.door_state_sff_indicator)
                .setSignalStrength(door.signalStrengthEnum)

        viewHolder.containerView.findViewById<TextView>(R.id.door_show_on_map).setOnClickListener {
            listener.onMapClicked(door)
        }

        viewHolder.containerView.findViewById<LinearLayout>(R.id.door_state_container).setOnClickListener {
            if (door.isConnectable) {
                listener.onDoorClicked(door)
            }
        }
    }

    /**
     * NOT_FOUND also shows a short toast on every bind. NOT_AVAILABLE and NOT_PERMITTED clear the
     * text, and any state not listed throws IllegalStateException.
     */
    private fun setTextState(textView: TextView, door: Door) {
        when (door.state) {
            Door.State.NEARBY -> textView.setText(R.string.door_click_to_open)
            Door.State.NOT_AVAILABLE -> textView.text = null
            Door.State.OPEN -> textView.setText(R.string.door_unlocked)
            Door.State.OPENING -> textView.setText(R.string.door_opening)
            Door.State.NOT_PERMITTED -> {
                textView.text = null
            }
            Door.State.NOT_FOUND -> {
                Toast.makeText(textView.context, textView.context.getString(R.string.door_is_not_nearby), Toast.LENGTH_SHORT)
                        .show()
                textView.text = null
            }
            else -> throw IllegalStateException()
        }
    }

    /**
     * Only OPEN and OPENING use the open icon. NEARBY and OPEN get green, OPENING dark green,
     * NOT_PERMITTED the disabled colour, and NOT_AVAILABLE and NOT_FOUND grey.
     */
    private fun setImageState(view: ImageView, door: Door) {
        when (door.state) {
            Door.State.NEARBY -> {
                setImageState(view, R.color.green, R.drawable.ic_door_closed)
            }
            Door.State.NOT_AVAILABLE -> {
                setImageState(view, R.color.mainGray, R.drawable.ic_door_closed)
            }
            Door.State.OPEN -> {
                setImageState(view, R.color.green, R.drawable.ic_door_open)
            }
            Door.State.OPENING -> {
                setImageState(view, R.color.darkGreen, R.drawable.ic_door_open)
            }
            Door.State.NOT_PERMITTED -> {
                setImageState(view, R.color.colorPrimaryDisabled, R.drawable.ic_door_closed)
            }
            Door.State.NOT_FOUND -> {
                setImageState(view, R.color.mainGray, R.drawable.ic_door_closed)
            }
            else -> throw IllegalStateException()
        }
    }

    private fun setImageState(view: ImageView, colorResId: Int, drawableResId: Int) {
        // The background is the circle drawable tinted with the state colour, and the icon on top
        // is always tinted white; if getDrawable returns null, that slot is set to null.
        view.background = ContextCompat.getDrawable(view.context, R.drawable.bg_green_circle_white_stroke)?.apply {
            setTint(ContextCompat.getColor(view.context, colorResId))
        }
        view.setImageDrawable(ContextCompat.getDrawable(view.context, drawableResId)
                ?.apply {
                    setTint(ContextCompat.getColor(view.context, android.R.color.white))
                })
    }
}
