/*
 * Immutable snapshot of the search screen: the query, the expanded filter field, the identity, the
 * search time range, and whether the user has edited anything yet. The companion builder always
 * starts with a default range and initial set to true.
 */
package fi.weldevel.aaltospace.find_space

import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.models.Range

data class FindSpaceViewState(
    val query: SearchQuery = SearchQuery(),
    val currentField: FilterField? = FilterField.DATETIME,
    val identity: Identity? = null,
    val searchTimeRange: Range = Range.default(),
    val initial: Boolean = true
) {
    companion object {
        fun initial(
            query: SearchQuery = SearchQuery(),
            currentField: FilterField? = FilterField.DATETIME,
            identity: Identity? = null
        ): FindSpaceViewState {
            return FindSpaceViewState(query, currentField, identity, Range.default())
        }
    }
}
