/*
 * Binds a reservation card by reusing the facility card binding, with each callback routed to the
 * reservations click listener. It then fills in the reserved space code, time range and date, and
 * wires the calendar and cancel buttons. Reservations belonging to another identity are drawn in
 * greyscale. For those cards the reserve and map buttons stop taking taps, and a tap on the card
 * cancels the reservation instead of opening it.
 */
package fi.weldevel.aaltospace.facilities

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.ReservationWithFacility
import fi.weldevel.aaltospace.room.reservation_list.ReservationsAdapter

import java.text.SimpleDateFormat

class FacilityCardReservationViewHolder(context: Context, itemView: View, disableButtons: Boolean) :
        FacilityCardViewHolder(context, itemView, disableButtons) {

    /**
     * Each holder has its own formatters, which use the device's default locale and time zone.
     * Times show as 24-hour HH:mm, and the date as day.month.year.
     */
    private val timeFormat = SimpleDateFormat("HH:mm")
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy")

    fun bind(reservationWithFacility: ReservationWithFacility, clickListener: ReservationsAdapter.OnReservationItemClicked) = with(itemView) {
        val facility = reservationWithFacility.facility
        val reservation = reservationWithFacility.reservation

        // The lambda ignores its argument and always reports the facility taken from this
        // reservation.
        val mapClickHandler: (Facility) -> Unit = {
            clickListener.onMapClicked(facility)
        }

        // The card tap also passes reservation.id, so the listener knows which reservation of the
        // space was opened.
        super.bind(facility, {
            clickListener.onItemClicked(facility, reservation.id)
        }, mapClickHandler, {
            clickListener.onMakeReservationClicked(facility)
        })

        itemView.findViewById<TextView>(R.id.reserved_facility).text = facility.spaceId
        itemView.findViewById<TextView>(R.id.reservation_time).text = context.getString(R.string.time_range_en_dash,
                timeFormat.format(reservation.starts), timeFormat.format(reservation.ends))
        itemView.findViewById<TextView>(R.id.reservation_date).text = dateFormat.format(reservation.starts)

        itemView.findViewById<AppCompatButton>(R.id.add_to_calendar_button).setOnClickListener {
            clickListener.onAddToCalendarClicked(reservationWithFacility)
        }

        // Reservations of other identities are shown in greyscale
        val colorMatrix = ColorMatrix()
        // Saturation 1 leaves colours unchanged and 0 removes them. It is set on every bind, so a
        // recycled holder returns to full colour for the active identity.
        colorMatrix.setSaturation(if(reservationWithFacility.isForActiveIdentity) 1F else 0F)

        val greyscalePaint = Paint()
        greyscalePaint.colorFilter = ColorMatrixColorFilter(colorMatrix)
        // A hardware layer drawn with this paint applies the colour filter to the whole card,
        // including its child views and image.
        this@FacilityCardReservationViewHolder.itemView.setLayerType(View.LAYER_TYPE_HARDWARE, greyscalePaint)


        // This must come after the base bind, because attaching a click listener makes a view
        // clickable again and would undo the false set here.
        itemView.findViewById<AppCompatButton>(R.id.makeReservationButton).isClickable=reservationWithFacility.isForActiveIdentity
        itemView.findViewById<AppCompatButton>(R.id.mapButton).isClickable=reservationWithFacility.isForActiveIdentity


        // Tapping a card for another identity triggers cancel. For the active identity, the
        // listener installed by the base bind opens the space.
        if(!reservationWithFacility.isForActiveIdentity){
            // This replaces the card listener installed by the base bind. Since the base bind
            // reinstalls its own listener each time, a recycled holder used for the active
            // identity gets the open action back.
            this@FacilityCardReservationViewHolder.itemView.setOnClickListener {
                clickListener.onCancelClicked(reservationWithFacility)
            }
        }


        // The cancel button is re-enabled on every bind because holders are reused between
        // reservations.
        itemView.findViewById<AppCompatButton>(R.id.cancel_button).isEnabled = true
        itemView.findViewById<AppCompatButton>(R.id.cancel_button).setOnClickListener {
            clickListener.onCancelClicked(reservationWithFacility)
        }

    }

}
