/*
 * Feeds facility cards to a RecyclerView. The adapter holds the current facility list and inflates
 * facility_card_default for each new holder. It passes each holder the Picasso loader, the card,
 * reserve and map callbacks and an availability function. Binding then hands the facility at each
 * position to that holder, and two lookups map between a facility and its index.
 */
package fi.weldevel.aaltospace.facilities

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.FacilityAvailability

/**
 * By default the badge shows availabilityAtStartTime when statusAtStartTime is set, and the
 * current availability otherwise; callers can pass their own function instead.
 */
class FindSpaceCardAdapter(private val context: Context,
                           private var facilities: List<BaseFacility>,
                           private val picasso: Picasso,
                           private val cardClicked: (BaseFacility) -> Unit,
                           private val reserveButtonClicked: (BaseFacility) -> Unit,
                           private val mapButtonClicked: (BaseFacility) -> Unit,
                           private val availability: (BaseFacility) -> FacilityAvailability = {
                               if (it.statusAtStartTime != null) it.availabilityAtStartTime else it.availability
                           }) : RecyclerView.Adapter<FindSpaceCardViewHolder>() {

    // attachToRoot is false because RecyclerView attaches the holder's view itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FindSpaceCardViewHolder =
        FindSpaceCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.facility_card_default,
                parent, false),
                context,
                picasso,
                cardClicked,
                reserveButtonClicked,
                mapButtonClicked,
                availability)

    override fun getItemCount(): Int = facilities.size

    // indexOf compares with equals and returns -1 when the facility is not in the current list.
    fun findPosition(facility: BaseFacility) = facilities.indexOf(facility)

    // getOrNull returns null for positions outside the list, such as -1 from findPosition or any
    // index equal to the size.
    fun findByPosition(position: Int) : BaseFacility? = facilities.getOrNull(position)

    override fun onBindViewHolder(holder: FindSpaceCardViewHolder, position: Int) =
        holder.bind(facilities[position])

    // Only the list reference changes; getItemCount, onBindViewHolder and both lookups read the
    // new list from then on.
    fun setResults(facilities: List<BaseFacility>) {
        this.facilities = facilities
    }
}
