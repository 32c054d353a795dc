/*
 * Contract the presenter drives: the MvpLceView methods carry the flattened reservation list, plus
 * a favourite-change refresh and a prompt to switch to the identity that owns a reservation.
 */
package fi.weldevel.aaltospace.room.reservation_list;

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView;

import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.ReservationWithFacility;

import java.util.List;

public interface ReservationListView extends MvpLceView<List<ReservationWithFacility>> {

    void onFavoriteChanged();

    void withSuggestedIdentity(Identity identity);
}
