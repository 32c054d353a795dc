/*
 * Groupie item that fills the navigation drawer's current-profile row from one
 * IdentityWithDetails. It shows the phone number and group, the reservation count against the
 * limit, and the last bookable date.
 */
package fi.weldevel.aaltospace

import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import fi.weldevel.aaltospace.models.IdentityWithDetails
import org.joda.time.DateTime
import java.util.Objects

class CurrentProfileItem(private val identityRoom: IdentityWithDetails) : Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.nav_item_current_profile
    }


    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        viewHolder.itemView.findViewById<TextView>(R.id.nav_item_profile_phone).text =
            identityRoom.identity.phoneNumber
        val userGroup = identityRoom.identity.organizationName
        var userDetailsText: String = identityRoom.identity.group
        Objects.toString(identityRoom)
        viewHolder.itemView.findViewById<TextView>(R.id.nav_item_profile_group).text = userDetailsText


        // The string resource takes the current total first, then the identity's maximum of future
        // reservations.
        viewHolder.itemView.findViewById<TextView>(R.id.nav_item_profile_bookings_info).text =
            context.getString(
                R.string.room_bookings,
                identityRoom.totalReservations,
                identityRoom.identity.maxFutureReservations
            )
        // Joda converts lastAllowedTime in the default time zone, and it is printed as a two-digit
        // day and month with a four-digit year.
        viewHolder.itemView.findViewById<TextView>(R.id.nav_item_profile_bookings_last_date).text =
            context.getString(
                R.string.last_bookable_date,
                DateTime(identityRoom.identity.lastAllowedTime).toString("dd.MM.yyyy")
            )
    }
}
