/*
 * An open view holder that only wraps an inflated row view.
 */
package fi.weldevel.aaltospace.room.facility.reservations

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ReservationListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
