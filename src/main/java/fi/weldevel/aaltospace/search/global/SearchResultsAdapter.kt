/*
 * Adapts SearchResult items to RecyclerView cards through GeneralAdapter. getLayoutId picks a
 * layout resource for each item, and getViewHolder maps those same layout ids back to the facility
 * or feature card holder. Both holder kinds receive disableButtons.
 */
package fi.weldevel.aaltospace.search.global

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import fi.weldevel.aaltospace.facilities.FacilityCardViewHolder
import fi.weldevel.aaltospace.facilities.FeatureCardViewHolder
import fi.weldevel.aaltospace.models.SearchResult
import fi.weldevel.aaltospace.utils.GeneralAdapter

class SearchResultsAdapter(
        val context: Context,
        private val disableButtons: Boolean,
        clickCallback: (SearchResult) -> Unit,
        mapClickCallback: (SearchResult) -> Unit,
        makeReservationClickCallback: (SearchResult) -> Unit
) : GeneralAdapter<SearchResult>(clickCallback, mapClickCallback,
        makeReservationClickCallback) {
    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            FACILITY_LAYOUT -> FacilityCardViewHolder(context, view, disableButtons)
            FEATURE_LAYOUT -> FeatureCardViewHolder(context, view, disableButtons)
            else -> FacilityCardViewHolder(context, view, disableButtons)
        }
    }

    override fun getLayoutId(position: Int, obj: SearchResult): Int {
        // Type 2 gets the feature card; every other type gets the facility card.
        return if (obj.type == 2) FEATURE_LAYOUT else FACILITY_LAYOUT
    }
}
