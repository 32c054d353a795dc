/*
 * Fills one recycled facility card from a BaseFacility. bind reads the signed-in identity and sets
 * the card's texts and accessibility descriptions. It shows the chargeable icon only for an
 * identity the facility charges, and points the card, reserve and map taps at the constructor
 * callbacks. It also updates the availability badge and loads the facility picture through
 * Picasso. Each bind overwrites every view it touches, so values from a facility shown earlier in
 * a recycled view do not linger.
 */
package fi.weldevel.aaltospace.facilities

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.FacilityAvailability
import fi.weldevel.aaltospace.views.Pill

class FindSpaceCardViewHolder(itemView: View,
                              private val context: Context,
                              private val picasso: Picasso,
                              private val cardClickedListener: (BaseFacility) -> Unit,
                              private val reserveClickListener: (BaseFacility) -> Unit,
                              private val mapButtonClicked: (BaseFacility) -> Unit,
                              private val availability: (BaseFacility) -> FacilityAvailability) :
        RecyclerView.ViewHolder(itemView) {

    fun bind(facility: BaseFacility) {
        // The identity may be null, and then the chargeable icon is hidden.
        val identity = SpaceApplication.getIdentity()
        itemView.findViewById<CardView>(R.id.facility_card).contentDescription = context.getString(
                R.string.content_description_for_facility_card, facility.usageType.toContentDescription(context), facility.name)
        itemView.findViewById<TextView>(R.id.facility_name).text = facility.name
        itemView.findViewById<TextView>(R.id.facility_code).text = facility.spaceId
        // The code is hidden when it only repeats the name: name "A123" with spaceId "a123" gives
        // GONE, while "Lecture hall" with "A123" gives VISIBLE.
        itemView.findViewById<TextView>(R.id.facility_code).visibility =
                if (!facility.name.equals(facility.spaceId, ignoreCase = true)) View.VISIBLE else View.GONE
        itemView.findViewById<AppCompatTextView>(R.id.chargeable_icon).visibility =
                if (identity != null && facility.chargeable(identity.identity)) View.VISIBLE else View.GONE
        // The rating goes into the rating_text format as a string via toString, and ratingCount
        // goes in unchanged.
        itemView.findViewById<AppCompatTextView>(R.id.facility_rating_count).text = context.getString(R.string.rating_text,
                facility.rating.toString(),
                facility.ratingCount)
        // The description combines the capacity with the usage type label, which is resolved from
        // the resource id that toResId returns.
        itemView.findViewById<TextView>(R.id.facility_description).text = context.getString(R.string.facility_short_description,
                facility.capacity,
                context.getString(facility.usageType.toResId()))
        itemView.findViewById<AppCompatButton>(R.id.makeReservationButton).contentDescription =
                context.getString(R.string.content_description_for_facility_card_reserve_button, facility.name)
        itemView.findViewById<AppCompatButton>(R.id.mapButton).contentDescription =
            context.getString(R.string.content_description_for_navigate_button, facility.name)

        // All three listeners capture this call's facility, so rebinding replaces them and taps
        // always report the card's current facility.
        itemView.findViewById<AppCompatButton>(R.id.makeReservationButton).setOnClickListener {
            reserveClickListener(facility)
        }
        itemView.findViewById<AppCompatButton>(R.id.mapButton).setOnClickListener {
            mapButtonClicked(facility)
        }
        itemView.setOnClickListener {
            cardClickedListener(facility)
        }
        // The badge is made visible on every bind before it gets the availability computed by the
        // supplied function.
        itemView.findViewById<Pill>(R.id.badge).visibility = View.VISIBLE
        itemView.findViewById<Pill>(R.id.badge).update(availability(facility))

        identity?.identity?.let {
            itemView.findViewById<AppCompatTextView>(R.id.chargeable_icon).visibility = if (facility.chargeable(it)) View.VISIBLE else View.GONE
        }

        picasso.let { picasso ->
            val pictureUrl: String = facility.pictureUrl
            // An empty pictureUrl falls back to the bundled placeholder drawable, so every card
            // starts an image load.
            val requestCreator = if (pictureUrl.isNotEmpty()) picasso.load(facility.pictureUrl)
            else picasso.load(R.drawable.room_image_placeholder)

            // fit() waits until the ImageView is measured and scales to its size, and centerCrop
            // then fills it by cropping the overflow.
            requestCreator.fit().centerCrop().into(itemView.findViewById<ImageView>(R.id.facility_image))
        }
    }
}
