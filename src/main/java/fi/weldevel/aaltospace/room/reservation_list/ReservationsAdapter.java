/*
 * Adapts the reservation list to RecyclerView rows: replace stores the given list, sorts it in
 * place by the items' natural ordering and redraws. Each row is inflated from
 * reservation_list_view and bound through FacilityCardReservationViewHolder together with the
 * click listener, which receives the row actions declared in OnReservationItemClicked.
 */
package fi.weldevel.aaltospace.room.reservation_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.facilities.FacilityCardReservationViewHolder;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.ReservationWithFacility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReservationsAdapter extends RecyclerView.Adapter<FacilityCardReservationViewHolder> {

    /**
     * Row actions passed to each bound holder; the list fragment implements them.
     */
    public interface OnReservationItemClicked {
        void onCancelClicked(ReservationWithFacility reservation);
        void onAddToCalendarClicked(ReservationWithFacility reservation);
        void onItemClicked(Facility facility, int reservationId);
        void onMapClicked(Facility facility);
        void onMakeReservationClicked(Facility facility);
    }

    /**
     * Starts empty so the item count is zero before the first replace.
     */
    private List<ReservationWithFacility> reservations = new ArrayList<>();
    private final OnReservationItemClicked clickListener;

    /**
     * Binds seven row views by id in its constructor; the cancel button id comes from another
     * package's R class rather than this app's.
     */
    static class ReservationViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.reservation_item_wrapper)
        View wrapper;

        @BindView(R.id.reservation_item_facility_image)
        ImageView imageView;

        @BindView(R.id.reservation_item_time)
        TextView time;

        @BindView(R.id.reservation_item_date)
        TextView date;

        @BindView(R.id.reservation_item_facility)
        TextView facility;

        @BindView(com.fenrelio.sdk.R.id.cancel_button)
        Button cancelButton;

        @BindView(R.id.addToCalendar_button)
        Button addToCalendarButton;

        public ReservationViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, itemView);
        }
    }

    public ReservationsAdapter(OnReservationItemClicked clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public FacilityCardReservationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View reservationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reservation_list_view, parent, false);
        return new FacilityCardReservationViewHolder(parent.getContext(), reservationView, false);
    }

    @Override
    public void onBindViewHolder(FacilityCardReservationViewHolder holder, int position) {
        ReservationWithFacility reservation = reservations.get(position);
        // Position indexes the sorted list, so rows appear in the order replace produced.
        holder.bind(reservation, clickListener);
    }

    @Override
    public int getItemCount() {
        return reservations.size();
    }

    public void replace(List<ReservationWithFacility> reservations) {
        // Keeps the caller's list rather than a copy and sorts it in place, so the caller sees the
        // new order too; the items must be Comparable, and notifyDataSetChanged rebinds every row.
        this.reservations = reservations;
        Collections.sort(reservations);
        notifyDataSetChanged();
    }

}
