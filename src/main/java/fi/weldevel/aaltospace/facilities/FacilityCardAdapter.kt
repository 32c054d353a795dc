/*
 * Binds facility cards on top of FacilitiesAdapter. It fills in the description, wires card taps
 * to the facility listener and the reserve button to the optional reservation handler, and sends
 * map taps to a MapButtonClickListener or, when there is none, to an in-process "open-map"
 * broadcast. Button widths and the availability pill then depend on the current identity from
 * SpaceApplication. It also offers lookups between facilities and their list positions, matched by
 * spaceId.
 */
package fi.weldevel.aaltospace.facilities

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.squareup.picasso.Picasso

import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.api.FavoriteHandler
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.Facility

class FacilityCardAdapter(context: Context,
                          facilities: List<Facility>,
                          picasso: Picasso,
                          val listener: FacilitiesFragment.FacilityClickListener?,
                          val mapClickListener: MapButtonClickListener?,
                          resId: Int,
                          private val reservationButtonClickHandler: FavoriteHandler.ReservationButtonClickHandler? = null,
                          private val showStatusAtStartTime: Boolean = false,
                          private val mapActionNameResId: Int = R.string.locate
) : FacilitiesAdapter(context, facilities, picasso, listener, resId) {

    interface MapButtonClickListener {
        fun onMapButtonClicked(facility: Facility)
    }

    /**
     * Linear scan that compares spaceId, not object identity, and returns the first matching
     * index, or -1 when no facility matches.
     */
    fun findPosition(facility: BaseFacility): Int {
        facilities.forEachIndexed { index, f ->
            if (facility.spaceId == f.spaceId) {
                return index
            }
        }
        return -1
    }

    fun findByPosition(position: Int): Facility? {
        // The test position + 1 > size is the same as position >= size, so with 3 facilities,
        // positions 0–2 return an item and 3 or -1 return null.
        if (position < 0 || position + 1 > facilities.size) return null
        return facilities[position]
    }

    override fun onBindViewHolder(holder: FacilityViewHolder, position: Int) {
        // The base binding runs first, so any text, listeners or visibility set below take
        // precedence over it.
        super.onBindViewHolder(holder, position)

        val facility = facilities[position]
        holder.description?.text = context.getString(R.string.facility_short_description,
                facility.capacity, context.getString(facility.usageType.toResId()))

        // Tapping the whole card reports the facility to the listener, and does nothing when the
        // listener is null.
        holder.itemView.setOnClickListener { listener?.onFacilityClicked(facility) }

        holder.makeReservationButton?.setOnClickListener {
            reservationButtonClickHandler?.onMakeReservationButtonClicked(facility)
        }
        // The layout given by resId must contain a map button. Its label defaults to
        // R.string.locate unless mapActionNameResId says otherwise.
        holder.mapButton!!.text = context.getString(mapActionNameResId)
        holder.mapButton!!.setOnClickListener {
            // With no map listener, a local broadcast reaches only receivers in this app process.
            // It carries the facility, with pop-fragment and start-routing both false.
            if (mapClickListener == null) {
                val intent = Intent("open-map")
                intent.putExtra("facility", facility)
                intent.putExtra("pop-fragment", false)
                intent.putExtra("start-routing", false)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            } else {
                mapClickListener.onMapButtonClicked(facility)
            }
        }

        // When there is no identity, the weight and pill blocks below are skipped, so a recycled
        // holder keeps whatever state its previous binding left.
        val identity = SpaceApplication.getIdentity(context)

        if(identity != null){
            // The reserve button shows only if this identity may reserve the space and still has
            // reservations left. The map button then gets weight 1 and shares the row; otherwise
            // it gets weight 2 so it alone fills the row.
            if (facility.canReserve(identity.identity) && identity.hasAvailableReservations) {
                holder.makeReservationButton?.visibility = View.VISIBLE
                val buttonWeights = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                holder.mapButton?.layoutParams = buttonWeights
            } else {
                holder.makeReservationButton?.visibility = View.GONE
                val buttonWeights = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f)
                holder.mapButton?.layoutParams = buttonWeights
            }
        }


        holder.pill?.let {
            if(identity != null){
                if (facility.canReserve(identity.identity)) {
                    // Start-time availability is used only when showStatusAtStartTime is set and
                    // statusAtStartTime is non-null. Otherwise the current availability is shown.
                    val pillAvailability = if (showStatusAtStartTime && facility.statusAtStartTime != null) facility.availabilityAtStartTime else facility.availability
                    it.update(pillAvailability)
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }

        }


    }

}
