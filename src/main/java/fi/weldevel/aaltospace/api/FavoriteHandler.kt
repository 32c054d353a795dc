/*
 * Toggles a facility's favourite state. The stored identity is updated at once. Then an Observable
 * is built that calls the favourite or unfavourite endpoint, records the change in
 * FavoritesProvider on each emission and emits the identity read again from SpaceApplication. The
 * local identity changes as soon as favorite is called, while the request runs only once the
 * returned Observable is subscribed.
 */
package fi.weldevel.aaltospace.api

import android.content.Context
import fi.weldevel.aaltospace.FavoritesProvider
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.FavoritePayload
import fi.weldevel.aaltospace.models.IdentityWithDetails
import fi.weldevel.aaltospace.utils.RxUtils
import rx.Observable

/**
 * Central point to handle when user presses the favorite button or wants to make a reservation.
 */
class FavoriteHandler(
        private val context: Context,
        private val api: IRealService,
        private val favoritesProvider: FavoritesProvider
) {

    /**
     * Callback for screens that pass on a reservation button press together with the facility it
     * belongs to.
     */
    interface ReservationButtonClickHandler {
        fun onMakeReservationButtonClicked(facility: Facility)
    }

    fun favorite(facility: Facility, fave: Boolean): Observable<IdentityWithDetails> {
        var observable: Observable<IdentityWithDetails>

        val identity = SpaceApplication.getIdentity(context)

        // Update identity immediately without waiting API response.
        val updatedIdentity: IdentityWithDetails? = identity?.favorite(facility, fave)
        // If no identity is stored, updatedIdentity is null and null is passed to
        // setCurrentIdentity.
        SpaceApplication.setCurrentIdentity(context, updatedIdentity)

        if (fave) {
            // The identity is read again after the reply, so subscribers get whatever is current
            // then, including the change made above.
            observable = api.favoriteFacility(
                facility.buildingCode,
                facility.spaceId,
                FavoritePayload.build(facility)
            )
                .doOnNext { favoritesProvider.addFavorite(facility) }
                .map { SpaceApplication.getIdentity(context) }
                .compose(RxUtils.applySchedulers())


        } else {
            observable = api.unFavoriteFacility(
                facility.buildingCode,
                facility.spaceId
            )
                .doOnNext { favoritesProvider.removeFavorite(facility) }
                .map { SpaceApplication.getIdentity(context) }
                .compose(RxUtils.applySchedulers())
        }

        return observable
    }
}
