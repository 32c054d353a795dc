/*
 * Binds one building card: name, address, a Picasso-loaded photo, opening hours for today and
 * tomorrow, and accessibility descriptions. Card and map-button taps go to a
 * BuildingsClickListener. The two dates are fixed when the item is constructed. At each bind,
 * Building.getOpeningHoursForDate turns each date into an hours string, or into a closed string
 * when it returns null.
 */
package fi.weldevel.aaltospace.buildings

import android.content.Context
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.squareup.picasso.Picasso
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import com.xwray.groupie.kotlinandroidextensions.Item
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.Building
import java.util.Calendar
import java.util.Date

class BuildingItem(
        private val picasso: Picasso,
        private val ctx: Context,
        private val building: Building,
        private val listener: BuildingsClickListener
) : Item() {
    /**
     * Despite the names these hold Date values, set once in init: the construction moment, and
     * that moment plus one calendar day.
     */
    private val todayDateString: Date
    private val tomorrowDateString: Date

    init {
        val calendar = Calendar.getInstance()
        todayDateString = calendar.time
        // Adding to DAY_OF_YEAR lets Calendar roll over the month and year, so 31 December becomes
        // 1 January of the next year.
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        tomorrowDateString = calendar.time
    }

    override fun getId(): Long {
        return building.code.hashCode().toLong()
    }

    override fun isSameAs(other: com.xwray.groupie.Item<*>): Boolean {
        return if (other is BuildingItem) {
            building.code == other.building.code
        } else super.isSameAs(other)
    }

    override fun getLayout(): Int {
        return R.layout.building_list_item_view
    }

    override fun bind(holder: GroupieViewHolder, position: Int) {
        holder.containerView.findViewById<CardView>(R.id.building_container_view)
                .contentDescription = ctx.getString(R.string.content_description_for_building_card, building.name)
        holder.containerView.findViewById<ImageButton>(R.id.open_map_button)
                .contentDescription = ctx.getString(R.string.content_description_for_navigate_button, building.name)

        holder.containerView.findViewById<TextView>(R.id.building_name).text = building.name
        holder.containerView.findViewById<TextView>(R.id.building_address).text = building.address

        // fit() waits until the ImageView is measured and scales the image to its bounds;
        // centerCrop fills those bounds and crops the overflow.
        picasso.load(building.pictureUrl)
                .fit()
                .centerCrop()
                .into(holder.containerView.findViewById<ImageView>(R.id.building_image))


        val todayHours = building.getOpeningHoursForDate(todayDateString)
        val tomorrowHours = building.getOpeningHoursForDate(tomorrowDateString)
        // The safe call skips the assignment when the layout has no such view; a null result from
        // getOpeningHoursForDate shows the closed string instead of a from–to range.
        holder.containerView.findViewById<TextView>(R.id.today_hours)?.text = if (todayHours != null) {
            ctx.getString(R.string.today_hours, todayHours.fromAsString(), todayHours.toAsString())
        } else {
            ctx.getString(R.string.today_closed)
        }
        holder.containerView.findViewById<TextView>(R.id.tomorrow_hours)?.text = if (tomorrowHours != null) {
            ctx.getString(R.string.tomorrow_hours, tomorrowHours.fromAsString(), tomorrowHours.toAsString())
        } else {
            ctx.getString(R.string.tomorrow_closed)
        }

        // Listeners are set on every bind, replacing those left by whichever item last used this
        // recycled view.
        holder.containerView.findViewById<CardView>(R.id.building_container_view).setOnClickListener {
            listener.onBuildingClicked(building)
        }
        holder.containerView.findViewById<ImageButton>(R.id.open_map_button).setOnClickListener {
            listener.onMapButtonClicked(building)
        }
    }
}
