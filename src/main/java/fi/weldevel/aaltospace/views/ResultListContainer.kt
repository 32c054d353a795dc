/*
 * Shows search results grouped by building, with one horizontal list row per building. setData
 * sorts the buildings and adds up the result count. The first time a building code appears, it
 * builds a FindSpaceResultList row, adds it to this layout, wires its adapter to the click
 * handlers and caches it by code. Later calls reuse the cached row, refill its adapter and hide it
 * when the building has no results. The handlers are read at click time, so they may be set before
 * or after setData.
 */
package fi.weldevel.aaltospace.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.weldevel.aaltospace.api.FavoriteHandler
import fi.weldevel.aaltospace.facilities.FacilitiesFragment
import fi.weldevel.aaltospace.find_space.FindSpaceResultList
import fi.weldevel.aaltospace.find_space.FindSpaceResults
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.SearchResult
import fi.weldevel.aaltospace.search.global.SearchResultsAdapter

class ResultListContainer : LinearLayout {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    private var count: Int = 0
    private var handler: FacilitiesFragment.FacilityClickListener? = null
    private var mapClickHandler: ((SearchResult) -> Unit)? = null
    private var reservationButtonHandler: FavoriteHandler.ReservationButtonClickHandler? = null

    /**
     * Rows are never removed. A building missing from a later data map keeps its previous row
     * contents and visibility.
     */
    private val lists = hashMapOf<String, FindSpaceResultList>()

    fun setOnFacilityClickedHandler(handler: FacilitiesFragment.FacilityClickListener) {
        this.handler = handler
    }

    fun setOnFacilityFavoritedHandler(handler: FavoriteHandler.ReservationButtonClickHandler) {
        this.reservationButtonHandler = handler
    }

    fun setOnMapClickHandler(handler: (result: SearchResult) -> Unit) {
        this.mapClickHandler = handler
    }

    fun setData(data: FindSpaceResults, disableButtons: Boolean = false) {
        this.setData(data.results, disableButtons)
    }

    fun setData(data: Map<Building, List<SearchResult>>, disableButtons: Boolean) {
        // Rows are added in this sorted order only when they are created. A building first seen in
        // a later call is appended after the existing rows.
        val buildings = data.keys.sorted()
        this.count = 0
        buildings
            .forEach { b ->
                this.count += data[b]!!.size

                if (this.lists[b.code] == null) {
                    // The Pair carries the context and the newly built row into the with block.
                    // The row has already been added to the layout before its adapter is set.
                    with(Pair(context, FindSpaceResultList(context).apply {
                        name.text = b.name

                        list.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL,
                            false)

                        this@ResultListContainer.addView(this)
                    })) {
                        // set up the adapter with its click handlers
                        this.second.list.adapter = SearchResultsAdapter(
                            this.first,
                            disableButtons,
                            { result ->
                            if (result is Facility)
                                // Item clicks are forwarded only for Facility results, while map
                                // clicks are passed on for any result.
                                this@ResultListContainer.handler?.onFacilityClicked(result)
                        },
                            { result ->
                                this@ResultListContainer.mapClickHandler?.invoke(result)
                            },
                            { result ->
                                if (result is Facility)
                                    this@ResultListContainer
                                        .reservationButtonHandler
                                        ?.onMakeReservationButtonClicked(
                                            result
                                        )
                            }).apply {
                            setItems(data[b]!!)
                        }

                        this@ResultListContainer.lists[b.code] = this.second
                    }
                }

                this.lists[b.code]!!.apply {
                    // An empty building list sets the row to GONE, so it takes up no space instead
                    // of showing an empty strip.
                    if (data[b]!!.isNotEmpty()) {
                        visibility = View.VISIBLE

                        (list.adapter as SearchResultsAdapter).apply {
                            setItems(data[b]!!)
                            // The whole row is rebound because the item list is replaced as a
                            // whole.
                            notifyDataSetChanged()
                        }
                    } else visibility = View.GONE


                }
            }
    }
}
