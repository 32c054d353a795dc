/*
 * Lists a facility's reservations, grouped under one date header per day. newInstance packs the
 * arguments as a parcelable, and onViewCreated reads them back and builds the list in one pass. It
 * switches between the list and an empty message, then sorts by start, groups by the formatted
 * date and adds one Groupie Section per date. Each Section has a DateHeaderItem header and one
 * ListReservationItem per reservation.
 */
package fi.weldevel.aaltospace.room.facility.reservations

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import com.xwray.groupie.Section
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.FacilityReservationListArguments
import fi.weldevel.aaltospace.models.Reservation
import fi.weldevel.aaltospace.utils.DateTimeHelpers

const val ARGS = "ARGS"

class FacilityReservationsFragment : Fragment() {

    companion object {
        fun newInstance(args: FacilityReservationListArguments): FacilityReservationsFragment {
            val fragment = FacilityReservationsFragment()
            val fragmentArgs = Bundle().apply {
                putParcelable(ARGS, args)
            }
            fragment.arguments = fragmentArgs
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_facility_reservations_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the fragment was created without newInstance, because then no ARGS
        // parcelable exists.
        val args = requireArguments().getParcelable<FacilityReservationListArguments>(ARGS)!!

        val reservations = args.reservations

        val groupAdapter = GroupAdapter<GroupieViewHolder>()
        val list = requireView().findViewById<RecyclerView>(R.id.reservationsList)
        list.adapter = groupAdapter
        list.layoutManager = LinearLayoutManager(list.context)
        // The list and its header are shown only when there are reservations, and the empty view
        // only when there are none. Exactly one of the two is ever visible.
        list.visibility = if (reservations.isNotEmpty()) View.VISIBLE else View.GONE

        val header = requireView().findViewById<AppCompatTextView>(R.id.reservationsHeader)
        header.visibility = if (reservations.isNotEmpty()) View.VISIBLE else View.GONE

        val emptyView = requireView().findViewById<TextView>(R.id.emptyView)
        emptyView.visibility = if (reservations.isEmpty()) View.VISIBLE else View.GONE

        // Sorting comes before groupBy, which keeps encounter order. The sections therefore come
        // out in chronological order, and the rows within each date stay sorted. For example,
        // reservations at Mon 14:00, Tue 9:00 and Mon 10:00 give a Mon section [10:00, 14:00]
        // followed by a Tue section [9:00]. The key is the DATE_FORMATTER string, so that
        // formatter decides which reservations share a day.
        reservations.sortedBy { it.starts }.groupBy {
            DateTimeHelpers.DATE_FORMATTER.format(it.starts)
        }.forEach { reservationsOnDate ->
            val group = Section()
            group.setHeader(
                DateHeaderItem(
                    date = reservationsOnDate.key
                )
            )
            val list = reservationsOnDate.value.map {
                ListReservationItem(
                    reservation = it,
                    context = requireContext()
                )
            }
            group.addAll(
                list
            )
            groupAdapter.add(group)
        }
    }

    /**
     * Shows one reservation row as a time range and a title, with a striped background.
     */
    private class ListReservationItem(
        private val context: Context,
        private val reservation: Reservation
    ) : Item<GroupieViewHolder>() {
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            // Odd positions get reservationListColor1 and even positions get
            // reservationListColor2. The colour is set on every bind, so a recycled view never
            // keeps a stale stripe.
            if (position % 2 == 1) {
                viewHolder.itemView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.reservationListColor1
                    )
                )
            } else {
                viewHolder.itemView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.reservationListColor2
                    )
                )
            }
            val time = viewHolder.itemView.findViewById<TextView>(R.id.reservationTime)
            val title = viewHolder.itemView.findViewById<TextView>(R.id.reservationDescription)

            // Both ends are formatted with TIME_FORMATTER and placed into the en-dash range
            // string, giving a value such as "10:00–12:00".
            time.text = context.getString(
                R.string.time_range_en_dash,
                DateTimeHelpers.TIME_FORMATTER.format(reservation.starts),
                DateTimeHelpers.TIME_FORMATTER.format(reservation.ends)
            )
            title.text = reservation.title
        }

        override fun getLayout(): Int {
            return R.layout.reservation_list_reservation
        }
    }

    /**
     * The section header row, which shows the already formatted date key.
     */
    private class DateHeaderItem(
        private val date: String
    ) : Item<GroupieViewHolder>() {
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            val textView = viewHolder.itemView.findViewById<TextView>(R.id.date)
            textView.text = date
        }

        override fun getLayout(): Int {
            return R.layout.reservation_list_date_section
        }
    }
}
