/*
 * Adapts a fixed list of reservations to a RecyclerView. The item count equals the list size, and
 * each row inflates reservation_list_reservation into a ReservationListViewHolder.
 */
package fi.weldevel.aaltospace.room.facility.reservations

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.Reservation

// Recycler view adapter for reservation list display
class ReservationListAdapter(private val items: List<Reservation>) : RecyclerView.Adapter<ReservationListViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReservationListViewHolder {
        // The row is inflated with the parent for layout params but not attached, because
        // RecyclerView attaches it itself.
        return ReservationListViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.reservation_list_reservation, parent, false))
    }

    override fun getItemCount(): Int {
         return items.size
    }

    override fun onBindViewHolder(holder: ReservationListViewHolder, position: Int) {
        TODO("Not yet implemented")
    }
}
