/*
 * A text label whose background drawable and wording show a facility's availability. update
 * chooses a drawable and a string for each availability type, showing the free seat count for
 * InUse, and then capitalises the result. updateWithText uses the same drawable for each type but
 * shows a time instead of a status.
 */
package fi.weldevel.aaltospace.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.AvailabilityType
import fi.weldevel.aaltospace.models.FacilityAvailability
import fi.weldevel.aaltospace.utils.isRoughlyNow
import fi.weldevel.aaltospace.utils.justCapitalize
import org.joda.time.DateTime

class Pill @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    fun update(availability: FacilityAvailability) {
        when (availability.type) {
            AvailabilityType.Free -> {
                background = ContextCompat.getDrawable(context, R.drawable.pill_free)
                text = context.getString(R.string.available)
            }

            AvailabilityType.InUse -> {
                background = ContextCompat.getDrawable(context, R.drawable.pill_in_use)
                // The seat count comes from the availability and is put into the n_free_seats
                // format string.
                text = context.getString(R.string.n_free_seats, availability.seats)
            }

            AvailabilityType.Booked -> {
                background = ContextCompat.getDrawable(context, R.drawable.pill_booked)
                text = context.getString(R.string.booked)
            }

            AvailabilityType.Closed -> {
                background = ContextCompat.getDrawable(context, R.drawable.pill_closed)
                text = context.getString(R.string.closed)
            }
        }

        // This runs on whichever string the branch above set.
        text = text.toString().justCapitalize()
    }

    fun updateWithText(type: AvailabilityType, date: DateTime) {
        // A date that is not roughly now is formatted as day.month. followed by the time, e.g. 5
        // March 14:07 becomes "05.03. 14:07". Unlike update, this text is not capitalised.
        val dateString = if (date.isRoughlyNow())
            context.getString(R.string.now)
        else
            date.toString("dd.MM. HH:mm")

        val drawable = when(type) {
            AvailabilityType.Free -> ContextCompat.getDrawable(context, R.drawable.pill_free)
            AvailabilityType.Booked -> ContextCompat.getDrawable(context, R.drawable.pill_booked)
            AvailabilityType.Closed -> ContextCompat.getDrawable(context, R.drawable.pill_closed)
            AvailabilityType.InUse -> ContextCompat.getDrawable(context, R.drawable.pill_in_use)
        }

        background = drawable
        text = dateString
    }
}
